package net.mivorio.dev413647.app938445;

final class Audio500662$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio500662.access$5400(this$0);
        Audio500662.access$5600(this$0);
        // Used when no result is available. Only the title and description from val$item are
        // filled, and every other field is cleared.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio500662.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio500662 this$0;
    final AudioItem val$item;

    Audio500662$18(Audio500662 audio500662, AudioItem audioitem)
    {
        this$0 = audio500662;
        val$item = audioitem;
    }
}
