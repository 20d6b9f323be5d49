package net.mivorio.dev413647.app938445;

final class Audio500668ItemCallback implements ItemDialog.ItemCallback {
    final AudioItem item;
    final Audio500668 this$0;

    Audio500668ItemCallback(Audio500668 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(String s, int i) {
        // Codes -3 and -1 keep s as lastBadHtml. Any other code is ignored.
        switch (i) {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        // Passes along the item this callback was built for.
        Audio500668.access$3300(this$0, item, trackinfo2);
    }
}
