package net.mivorio.dev413647.app938445;

final class Audio500666$18 implements Runnable {
	final Audio500666 this$0;
	final AudioItem val$item;

	Audio500666$18(Audio500666 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Used when no info is available: only title and description are filled. Unlike $17,
	 * access$5600 runs before the fields are set.
	 */
	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Audio500666.access$5400(this.this$0);
		Audio500666.access$5600(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio500666.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
