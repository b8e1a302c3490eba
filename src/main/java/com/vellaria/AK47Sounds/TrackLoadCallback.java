package com.vellaria.AK47Sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells the activity whether a track it asked info on could be loaded
 */
public class TrackLoadCallback {

	private final Audio154720 activity;
	private final AudioItem audioItem;

	public TrackLoadCallback(Audio154720 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * The track loads: its info is shown without stream metadata
	 */
	void onLoaded() {
		activity.showTrackInfo(audioItem, TrackMetadata.empty());
	}

	/**
	 * The track doesn't load: the fetch is over and the failure is reported
	 */
	void onFailed() {
		activity.pendingItem = null;
		activity.playerTask = null;
		new Handler(Looper.getMainLooper()).post(new TrackLoadFailure(activity, audioItem));
	}
}
