package net.mivorio.dev413647.app938445;

final class 
Audio500664$17 implements TrackInfoListener {

	final Audio500664 	owner;
	final AudioItem 	item;
	
	
	Audio500664$17(Audio500664 s, AudioItem audioitem) {
		super();
		owner	= s;
		item 	= audioitem;
	}
	

	
	@Override
	public final void onInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		Audio500664.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings, not null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Always blank in this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		
		Audio500664.updateTrackInfoFields(owner);
		// Set only after the fields are filled.
		owner.showingTrackInfo = true;
		
		Audio500664.hideRefreshProgress(owner);
		owner.showDialog(2);
	}
}
