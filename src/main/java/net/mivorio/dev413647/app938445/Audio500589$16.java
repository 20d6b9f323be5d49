package net.mivorio.dev413647.app938445;

/** anonymous ItemCallback implementation */


final class Audio500589$16 implements ItemDialog.ItemCallback {

	final Audio500589 audio;
	final AudioItem item;
	
	Audio500589$16(Audio500589 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onHtmlError(String html, int code) {
		// Only codes -3 and -1 keep the html. Any other code is ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.lastHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// Passes the item captured at construction.
		Audio500589.access$3300(this.audio, this.item, trackInfo);
	}

}

;
