package com.vellaria.AK47Sounds;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track couldn't be loaded
 */
public class TrackLoadFailure implements Runnable {

	private final Audio154720 activity;

	public TrackLoadFailure(Audio154720 activity, AudioItem audioItem) {
		// the message names no track, so the item isn't kept
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
