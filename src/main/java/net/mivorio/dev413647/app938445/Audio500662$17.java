package net.mivorio.dev413647.app938445;

final class Audio500662$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        // A null result clears artist, album and year to "", so values from an earlier track are
        // not shown.
        this$0.removeDialog(3);
        Audio500662.access$5400(this$0);
        // Title and description always come from val$item, never from the result.
        this$0.trackInfoTitle = val$item.title;
        if (result != null)
        {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio500662.access$5100(this$0);
        // The flag is set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio500662.access$5600(this$0);
        this$0.showDialog(2);
    }

    final Audio500662 this$0;
    final AudioItem val$item;

    Audio500662$17(Audio500662 audio500662, AudioItem audioitem)
    {
        this$0 = audio500662;
        val$item = audioitem;
    }
}
