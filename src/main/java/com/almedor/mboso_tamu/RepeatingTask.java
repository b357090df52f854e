/*
 * Repeats a task on the main looper: the tick runs the task and then reposts itself, so start and
 * stop only manage the one pending callback.
 */
package com.almedor.mboso_tamu;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread now and then every 500 ms until stopped. */
class RepeatingTask {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    RepeatingTask(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The gap runs from the end of each run, and a task that throws stops the
                // repetition because this repost is never reached.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Restarts the repetition: call from the main thread. */
    void start() {
        // Removing first keeps a second start from leaving two ticks queued.
        handler.removeCallbacks(tick);
        tick.run();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
