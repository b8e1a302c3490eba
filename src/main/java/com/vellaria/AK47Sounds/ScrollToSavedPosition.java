package com.vellaria.AK47Sounds;

import android.widget.ScrollView;

/**
 * Scrolls the track info back to where it was before a rotation
 */
public class ScrollToSavedPosition implements Runnable {

	private final Audio154720 activity;
	private final ScrollView scrollView;

	public ScrollToSavedPosition(Audio154720 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
