/*
 * Seek bar listener that turns a user's drag into a seek on the audio service. Changes made by
 * code, where fromUser is false, are ignored, so the periodic seek bar updates never seek.
 */
package com.vellaria.AK47Sounds;

import android.widget.SeekBar;

/**
 * Seeks the playing track when the user moves the seek bar
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

	private final Audio154720 activity;

	public SeekListener(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && (activity.audioService != null)) {
			activity.audioService.seekTo(progress);
			// progress is in milliseconds, so 65000 shows as "1:05".
			activity.setCurrentTime(TimeFormat.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
