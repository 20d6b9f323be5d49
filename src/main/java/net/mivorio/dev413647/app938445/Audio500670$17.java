package net.mivorio.dev413647.app938445;

final class Audio500670$17 implements TrackInfoListener {
    final Audio500670 activity;
    final AudioItem item;

    Audio500670$17(Audio500670 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog is removed first and dialog 2 is shown last, so dialog 2 is built from the
        // fields set here.
        this.activity.removeDialog(3);
        Audio500670.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared for this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio500670.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio500670.access$5600(this.activity);
        this.activity.showDialog(2);
    }
}
