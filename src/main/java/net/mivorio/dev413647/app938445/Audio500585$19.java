package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500585$19 implements Runnable {
    final Audio500585 audio;

    Audio500585$19(Audio500585 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of the track info.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
