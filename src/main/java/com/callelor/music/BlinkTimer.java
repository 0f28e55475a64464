package com.callelor.music;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every 500 ms between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    /** Stops ticking; does nothing when not started. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
