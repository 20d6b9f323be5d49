package net.mivorio.dev413647.app938445;

/**
 * Fills the owner's track info fields for one item, then closes dialog 3 and shows dialog 2.
 */
final class Audio500671TrackInfoListener implements DataCallback {

	final Audio500671 owner;
	final AudioItem item;

	Audio500671TrackInfoListener(Audio500671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onData(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, but the dialog still shows the title and
		// description.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// No data found
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
