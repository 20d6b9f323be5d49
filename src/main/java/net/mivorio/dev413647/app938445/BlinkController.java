/*
 * Wraps the task in a runnable that reposts itself on a main-looper handler: start() clears any
 * pending run and posts one after an interval, each run posts the next, and stop() removes the
 * pending one.
 */
package net.mivorio.dev413647.app938445;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL_MS between start() and stop(), for example
 * to make a view blink.
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task, not before, times each interval from the end of a run.
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        };
    }

    /** Starts the ticks, or restarts them from now when they already run. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
