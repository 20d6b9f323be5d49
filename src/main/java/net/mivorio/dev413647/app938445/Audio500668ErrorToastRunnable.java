package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500668ErrorToastRunnable implements Runnable {
	final Audio500668 this$0;

	Audio500668ErrorToastRunnable(Audio500668 audio) {
		super();
		this$0 = audio;
	}

	/**
	 * Removes dialog 3, then shows a long toast. Run it on the UI thread.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
