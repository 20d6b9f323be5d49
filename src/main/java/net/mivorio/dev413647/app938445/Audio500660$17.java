package net.mivorio.dev413647.app938445;

final class Audio500660$17 implements TrackInfoListener {

	final Audio500660 outer;
	final AudioItem item;

	Audio500660$17(final Audio500660 outerVar, final AudioItem itemVar) {
		super() ;
		outer = outerVar;
		item = itemVar;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed and every track-info field is set before dialog 2 is shown.
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track don't remain.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackList();
		outer.showingTrackInfo = true;
		outer.startRefreshSpinner();
		outer.showDialog(2);
	}
}
