package com.garnevia.lagubtsoffline;

import android.os.Handler;

/**
 * Runs a tick every interval while running is set. The caller posts runnable and sets running to
 * start it, and removes runnable and clears running to stop it.
 */
final class TimeBlinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    TimeBlinker(final Runnable tick) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
