package net.mivorio.dev413647.app938445;

final class Audio500662$16
    implements ItemDialog.ItemCallback
{

    /**
     * Only -1 and -3 record the clicked HTML. Any other value is ignored.
     */
    @Override
    public final void onButtonClick(String clickedHtml, int resId)
    {
        switch(resId)
        {

        case -1:
        case -3:
            this$0.lastBadHtml = clickedHtml;
            break;
        }
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo)
    {
        // Passes the item captured at construction, not the current one.
        Audio500662.access$3300(this$0, val$item, trackInfo);
    }

    final Audio500662 this$0;
    final AudioItem val$item;

    Audio500662$16(Audio500662 audio500662, AudioItem audioitem)
    {
        this$0 = audio500662;
        val$item = audioitem;
    }
}
