/*
 * Drives a repeating callback on the main looper: start schedules the first tick one period later,
 * and each tick reposts the loop.
 */
package com.jaldeZo.ostnarutooffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start and stop. start restarts the cycle. */
final class BlinkTimer {
	private static final long PERIOD_MS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Removing first keeps only one loop pending, so repeated starts never make the ticks
		// faster.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
