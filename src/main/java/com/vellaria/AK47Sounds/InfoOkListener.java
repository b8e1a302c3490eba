package com.vellaria.AK47Sounds;

import android.content.DialogInterface;

/**
 * Closes the track info dialog on its OK button
 */
public class InfoOkListener implements DialogInterface.OnClickListener {

	private final Audio154720 activity;

	public InfoOkListener(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
