package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500664$19 implements Runnable {
	
	final Audio500664 owner;

	
	
	Audio500664$19(Audio500664 s) {
		super();
		owner = s;
	}


	@Override
	public final void run() {
		// Toast needs a thread with a Looper, such as the main thread.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
