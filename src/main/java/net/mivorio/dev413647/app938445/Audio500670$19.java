package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500670$19 implements Runnable {
    final Audio500670 activity;

    Audio500670$19(Audio500670 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
