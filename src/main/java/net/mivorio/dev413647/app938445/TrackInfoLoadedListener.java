package net.mivorio.dev413647.app938445;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio500676 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio500676 audio500676, AudioItem audioItem) {
        this.owner = audio500676;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Fields are filled and the adapter refreshed before showDialog(2), so the dialog opens
        // with this item's values.
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.startRefreshSpin();
        this.owner.showDialog(2);
    }
}
