package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500660$19 implements Runnable {

	final Audio500660 outer;

	Audio500660$19(final Audio500660 outerVar) {
		super() ;
		outer = outerVar ;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// outer serves as the Toast's Context; dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
