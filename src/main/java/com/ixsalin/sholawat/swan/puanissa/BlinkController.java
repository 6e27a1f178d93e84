/*
 * Repeats the given blink on the main looper by a step that reposts itself; start and stop share
 * that one step.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second, from start() until stop(). */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Drops a pending step first, so a second start restarts the chain instead of adding
        // another; the first blink follows one interval later.
        handler.removeCallbacks(step);
        handler.postDelayed(step, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(step);
    }
}
