package net.mivorio.dev413647.app938445;

final class Audio500661$16 implements ItemDialog.ItemCallback {
	final Audio500661 this$0;
	final AudioItem val$item;
	
	Audio500661$16(Audio500661 audio500661, AudioItem audioitem) {
		this$0 = audio500661;
		val$item = audioitem;
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the message; any other code is dropped.
		if (i == -3 || i == -1) {
			this$0.trackInfoError = s;
		}
	}
	
	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		// Delegates with the item captured when this callback was created.
		Audio500661.access$3300(this$0, val$item, trackinfo2);
	}
}
