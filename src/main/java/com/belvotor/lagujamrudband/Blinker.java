/*
 * Repeats an action on the main thread every 500 ms for as long as running stays true. stop clears
 * the flag and drops any queued tick.
 */
package com.belvotor.lagujamrudband;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set.
 */
public class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // The tick re-posts itself only after running the action, so clearing running
                    // ends the chain at the next tick.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Removing the callback keeps a tick that is already queued from firing once more.
        handler.removeCallbacks(tick);
    }
}
