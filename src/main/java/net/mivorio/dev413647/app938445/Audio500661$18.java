package net.mivorio.dev413647.app938445;

final class Audio500661$18 implements Runnable {
	final Audio500661 this$0;
	final AudioItem val$item;
	
	Audio500661$18(Audio500661 audio500661, AudioItem audioitem) {
		this$0 = audio500661;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		// Shows the item's own title and description with blank metadata. Unlike the loaded-info
		// callback, access$5600 runs before the fields are filled.
		this$0.removeDialog(3);
		Audio500661.access$5400(this$0);
		Audio500661.access$5600(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio500661.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
