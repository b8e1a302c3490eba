package com.vellaria.AK47Sounds;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when it is cancelled
 */
public class InfoCancelListener implements DialogInterface.OnCancelListener {

	private final Audio154720 activity;

	public InfoCancelListener(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
