package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio500676 owner;

    TrackInfoErrorRunnable(Audio500676 audio500676) {
        this.owner = audio500676;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
