package net.mivorio.dev413647.app938445;

final class Audio500660$18 implements Runnable {

	final Audio500660 outer;
	final AudioItem item;

	Audio500660$18(final Audio500660 outerVar, final AudioItem itemVar) {
		super() ;
		outer = outerVar;
		item = itemVar;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.startRefreshSpinner();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
