package net.mivorio.dev413647.app938445;

final class Audio500666$17 implements TrackInfoListener {
	final Audio500666 this$0;
	final AudioItem val$item;

	Audio500666$17(Audio500666 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Removes dialog 3, then shows dialog 2 with the fetched fields. A null info leaves artist,
	 * album and year empty.
	 */
	@Override
	public void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio500666.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio500666.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio500666.access$5600(this.this$0);
		this.this$0.showDialog(2);
	}
}
