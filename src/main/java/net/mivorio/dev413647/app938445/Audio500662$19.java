package net.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio500662$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio500662 this$0;

    Audio500662$19(Audio500662 audio500662)
    {
        this$0 = audio500662;
    }
}
