package net.mivorio.dev413647.app938445;

import android.widget.Toast;

/** anonymous Runnable implementation */


final class Audio500589$19 implements Runnable {

	final Audio500589 audio;
	
	Audio500589$19(Audio500589 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		
	}

}

;
