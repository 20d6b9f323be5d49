package net.mivorio.dev413647.app938445;

/** anonymous Runnable implementation */


final class Audio500589$18 implements Runnable {

	final Audio500589 audio;
	final AudioItem item;
	
	Audio500589$18(Audio500589 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Same steps as the TrackInfoListener path, but access$5600 runs before the fields are
		// set. Artist, album, year and shoutcast are always empty.
		this.audio.removeDialog(3);
		Audio500589.access$5400(this.audio);
		Audio500589.access$5600(this.audio);
		this.audio.title = item.title;
		this.audio.artist = "";
		this.audio.album = "";
		this.audio.year = "";
		this.audio.shoutcast = "";
		this.audio.description = item.description;

		Audio500589.access$5100(this.audio);				
		
		this.audio.showingInfo = true;
		this.audio.showDialog(2);

	}

}

;
