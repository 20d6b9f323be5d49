package net.mivorio.dev413647.app938445;

final class TrackInfoItemCallback implements ItemDialog.ItemCallback {
    final Audio500676 owner;
    final AudioItem item;

    TrackInfoItemCallback(Audio500676 audio500676, AudioItem audioItem) {
        this.owner = audio500676;
        this.item = audioItem;
    }

    @Override
    public void onDialogResult(String fileName, int which) {
        // Only results -3 and -1 record the file name. Any other value leaves lastBadHtml
        // unchanged.
        if (which == -3 || which == -1) {
            this.owner.lastBadHtml = fileName;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo2 ti2) {
        this.owner.showTrackInfo(this.item, ti2);
    }
}
