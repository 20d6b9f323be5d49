package net.mivorio.dev413647.app938445;

/**
 * Shows only the item's title and description, with all other fields blank.
 */
final class Audio500664$18 implements Runnable {
	
	final Audio500664 	owner;
	final AudioItem 	item;

	
	
	Audio500664$18(Audio500664 s, AudioItem audioitem) {
		super();
		owner 	= s;
		item 	= audioitem;
	}


	
	@Override
	public final void run() {
		// Dialog 3 is removed and the fields are cleared before dialog 2 is shown.
		owner.removeDialog(3);
		Audio500664.clearTrackInfo(owner);
		Audio500664.hideRefreshProgress(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio500664.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
		return;
	}
}
