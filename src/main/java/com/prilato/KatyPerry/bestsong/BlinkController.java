/*
 * Repeats an action on the main looper at a fixed 500 ms interval. start schedules the first tick,
 * each tick reposts itself while running is set, and stop clears the flag and removes any tick
 * still waiting.
 */
package com.prilato.KatyPerry.bestsong;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every 500 ms on the main thread between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so an action that calls stop() ends the chain
                // instead of scheduling another tick.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    /** Starts the ticks; no effect while they are already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
