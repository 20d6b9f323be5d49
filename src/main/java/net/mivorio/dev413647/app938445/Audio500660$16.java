package net.mivorio.dev413647.app938445;

final class Audio500660$16 implements StreamInfoFetcher.ItemCallback {

	final Audio500660 outer;
	final AudioItem item;

	Audio500660$16(final Audio500660 outerVar, final AudioItem itemVar) {
		super() ;
		outer = outerVar ;
		item = itemVar;
	}

	@Override
	public final void onFailure(final String html, final int status) { 
		// Only codes -3 and -1 keep the HTML; other failure codes are dropped.
		switch(status) { 
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
	@Override
	public final void onStreamInfo(final TrackInfo2 s) { 
		outer.showStreamInfo(item, s);
	}
}
