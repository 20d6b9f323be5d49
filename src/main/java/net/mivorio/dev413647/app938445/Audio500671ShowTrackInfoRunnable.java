package net.mivorio.dev413647.app938445;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blanked.
 */
final class Audio500671ShowTrackInfoRunnable implements Runnable {

	final Audio500671 owner;
	final AudioItem item;

	Audio500671ShowTrackInfoRunnable(Audio500671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		// No data found
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
