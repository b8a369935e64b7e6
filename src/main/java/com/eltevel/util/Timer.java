package com.eltevel.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval, from one interval after start() until stop().
 * A start() while it runs changes nothing.
 */
public class Timer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long interval;
	private final Runnable task;
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		public void run() {
			handler.postDelayed(this, interval);
			task.run();
		}
	};

	public Timer(long interval, Runnable task) {
		this.interval = interval;
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, interval);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
