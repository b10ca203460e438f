package com.brabevio.Hi4MusicStudio;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running; the owner posts tick to
 * start it and removes it to stop.
 */
final class RepeatingTimer {

    boolean running;
    /**
     * Bound to the looper of the thread that builds the timer, so build it on the main thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    final Runnable tick;

    RepeatingTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                // A tick already posted still runs the action once after running turns false; it
                // just posts no further tick.
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
