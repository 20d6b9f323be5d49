package net.mivorio.dev413647.app938445;

/**
 * Removes dialog 3, fills the track info fields from item, then shows dialog 2.
 */
final class Audio500668TrackInfoListener implements TrackInfoListener {
	final Audio500668 this$0;
	final AudioItem item;

	Audio500668TrackInfoListener(Audio500668 audio, AudioItem audioitem) {
		super();
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio500668.access$5400(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// Without track info, artist, album and year are cleared, so an earlier track's values
			// never show.
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio500668.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio500668.access$5600(this$0);
		this$0.showDialog(2);
	}
}
