package com.vellaria.AK47Sounds;

import android.os.Handler;

/**
 * Calls its callback at a fixed interval while running; Audio154720 starts and stops it
 */
public class ProgressTicker {

	final Handler handler = new Handler();
	final long intervalMillis = 500;
	boolean running;

	private final ProgressCallback callback;

	// each tick calls the callback and posts itself again while the ticker runs
	final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			callback.onTick();
			if (running) {
				handler.postDelayed(this, intervalMillis);
			}
		}
	};

	public ProgressTicker(ProgressCallback callback) {
		this.callback = callback;
	}
}
