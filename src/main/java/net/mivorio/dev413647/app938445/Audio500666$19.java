package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500666$19 implements Runnable {
	final Audio500666 this$0;

	Audio500666$19(Audio500666 activity) {
		this.this$0 = activity;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// Removes dialog 3 and shows a long toast. 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
