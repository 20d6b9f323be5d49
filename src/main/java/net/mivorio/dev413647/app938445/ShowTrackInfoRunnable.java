package net.mivorio.dev413647.app938445;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio500676 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio500676 audio500676, AudioItem audioItem) {
        this.owner = audio500676;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.startRefreshSpin();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
