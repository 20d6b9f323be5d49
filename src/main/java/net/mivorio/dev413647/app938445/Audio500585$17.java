package net.mivorio.dev413647.app938445;

final class Audio500585$17 implements TrackInfoListener {
    final Audio500585 audio;
    final AudioItem item;

    Audio500585$17(Audio500585 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    /**
     * Fills the track fields and switches from dialog 3 to dialog 2. Title and description always
     * come from the item; artist, album and year come from trackinfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        Audio500585 audio500585 = audio;
        String s = item.title;
        audio500585.trackTitle = s;
        // A null result blanks artist, album and year rather than leaving them unset.
        if (trackinfo != null) {
            Audio500585 audio500585_1 = audio;
            s = trackinfo.artist;
            audio500585_1.trackArtist = s;
            audio.trackAlbum = trackinfo.album;
            audio500585_1 = audio;
            s = trackinfo.year;
            audio500585_1.trackYear = s;
        } else {
            Audio500585 audio500585_2 = audio;
            s = "";
            audio500585_2.trackArtist = s;
            audio.trackAlbum = s;
            audio.trackYear = s;
        }
        // Always cleared here, whatever trackinfo holds.
        audio.trackShoutcast = "";
        Audio500585 audio500585_3 = audio;
        s = item.description;
        audio500585_3.trackDescription = s;
        // All fields must be set before this call, and showingTrackInfo before showDialog(2).
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
