package net.mivorio.dev413647.app938445;

/** anonymous TrackInfoListener implementation */


final class Audio500589$17 implements TrackInfoListener {

	final Audio500589 audio;
	final AudioItem item;
	
	Audio500589$17(Audio500589 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		// Dialog 3 is removed first, and dialog 2 is shown only after showingInfo is set.
		this.audio.removeDialog(3);	
		Audio500589.access$5400(this.audio);
		this.audio.title = item.title;
		if (null != trackInfo)
		{	
			this.audio.artist = trackInfo.artist;
			this.audio.album = trackInfo.album;
			this.audio.year = trackInfo.year;
		}
		else
		{
			// A null trackInfo gives empty strings, never nulls.
			this.audio.artist = "";
			this.audio.album = "";
			this.audio.year = "";
		}
		// shoutcast is always cleared here.
		this.audio.shoutcast = "";
		this.audio.description = item.description;
		
		Audio500589.access$5100(this.audio);				
	
		this.audio.showingInfo = true;
		Audio500589.access$5600(this.audio);
		this.audio.showDialog(2);
		
	}

}

;
