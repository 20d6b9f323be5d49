package net.mivorio.dev413647.app938445;

final class Audio500585$18 implements Runnable {
    final Audio500585 audio;
    final AudioItem item;

    Audio500585$18(Audio500585 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every other field is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the view is prepared before the fields are filled, unlike the path that has
        // trackinfo.
        audio.prepareTrackInfoView();
        Audio500585 audio500585 = audio;
        String s = item.title;
        audio500585.trackTitle = s;
        audio500585 = audio;
        s = "";
        audio500585.trackArtist = s;
        audio.trackAlbum = s;
        audio.trackYear = s;
        audio.trackShoutcast = s;
        Audio500585 audio500585_1 = audio;
        s = item.description;
        audio500585_1.trackDescription = s;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
