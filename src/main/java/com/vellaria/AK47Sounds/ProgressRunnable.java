package com.vellaria.AK47Sounds;

/**
 * Updates the screen's seek bar from the audio service
 */
public class ProgressRunnable implements Runnable {

	private final Audio154720 activity;

	public ProgressRunnable(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateSeekBar();
	}
}
