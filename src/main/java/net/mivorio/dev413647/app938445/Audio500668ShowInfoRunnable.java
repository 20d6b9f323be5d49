package net.mivorio.dev413647.app938445;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * cleared.
 */
final class Audio500668ShowInfoRunnable implements Runnable {
	final Audio500668 this$0;
	final AudioItem item;

	Audio500668ShowInfoRunnable(Audio500668 audio, AudioItem audioitem) {
		super();
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio500668.access$5400(this$0);
		Audio500668.access$5600(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio500668.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
