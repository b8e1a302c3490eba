package com.vellaria.AK47Sounds;

import android.view.View;

/**
 * Blinks the elapsed time of a paused track on each tick of the progress ticker
 */
public class ProgressCallback {

	private final Audio154720 activity;

	public ProgressCallback(Audio154720 activity) {
		this.activity = activity;
	}

	void onTick() {
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setVisibility(
					(activity.currentTimeView.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
