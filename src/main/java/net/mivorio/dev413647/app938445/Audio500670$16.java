package net.mivorio.dev413647.app938445;

final class Audio500670$16 implements ItemDialog.ItemCallback {
    final Audio500670 activity;
    final AudioItem item;

    Audio500670$16(Audio500670 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onHtml(String html, int duration) {
        switch (duration) {
            case -1:
            case -3:
                // Only -1 and -3 keep the html as the last track info. Any other value drops it.
                this.activity.lastTrackInfoHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio500670.access$3300(this.activity, this.item, trackInfo2);
    }
}
