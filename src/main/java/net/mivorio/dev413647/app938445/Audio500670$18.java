package net.mivorio.dev413647.app938445;

final class Audio500670$18 implements Runnable {
    final Audio500670 activity;
    final AudioItem item;

    Audio500670$18(Audio500670 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the track-info path but with no info. Every field is reset so nothing carries
        // over from an earlier track.
        this.activity.removeDialog(3);
        Audio500670.access$5400(this.activity);
        Audio500670.access$5600(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio500670.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
