package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500661$19 implements Runnable {
	final Audio500661 this$0;
	
	Audio500661$19(Audio500661 audio500661) {
		this$0 = audio500661;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
