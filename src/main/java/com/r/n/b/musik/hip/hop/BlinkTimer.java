package com.r.n.b.musik.hip.hop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every PERIOD_MILLIS from start() until stop(). Calling
 * start() again while running does not add a second series of ticks.
 */
public class BlinkTimer {
    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
