package net.mivorio.dev413647.app938445;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio500671NoTrackInfoRunnable implements Runnable {

	final Audio500671 owner;

	Audio500671NoTrackInfoRunnable(Audio500671 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
