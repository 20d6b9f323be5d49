package net.mivorio.dev413647.app938445;

final class Audio500661$17 implements TrackInfoListener {
	final Audio500661 this$0;
	final AudioItem val$item;
	
	Audio500661$17(Audio500661 audio500661, AudioItem audioitem) {
		this$0 = audio500661;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio500661.access$5400(this$0);
		this$0.trackTitle = val$item.title;
		// A null result leaves the metadata fields empty rather than null.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// Title and description always come from the item, not from the loaded info.
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio500661.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio500661.access$5600(this$0);
		this$0.showDialog(2);
	}
}
