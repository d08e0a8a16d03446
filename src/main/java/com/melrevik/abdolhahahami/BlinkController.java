package com.melrevik.abdolhahahami;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat between start() and stop(), such as flipping a
 * label's visibility to make it blink.
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	
	/**
	 * Reposts itself after each run, so the task repeats every 500 ms until stop() removes the
	 * pending post.
	 */
	private final Runnable tick = new Runnable() {
		public final void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};
	
	public BlinkController(Runnable task) {
		this.task = task;
	}
	
	/** Starts the beat; a second start while running changes nothing. */
	public void start() {
		if(!running) {
			running = true;
			// The first run comes one interval after start(), not at once.
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}
	
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
