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
	 * A track that loads has its info shown without stream metadata; one that doesn't ends the
	 * fetch and reports the failure
	 */
	void onResult(boolean loaded) {
		if (loaded) {
			activity.showTrackInfo(audioItem, TrackMetadata.empty());
		} else {
			activity.pendingItem = null;
			activity.playerTask = null;
			new Handler(Looper.getMainLooper()).post(new TrackLoadFailure(activity, audioItem));
		}
	}
}
