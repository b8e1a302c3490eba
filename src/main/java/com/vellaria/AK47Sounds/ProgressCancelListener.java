/*
 * Cancel handler for the progress dialog. It cancels the running info task with interruption, so
 * AsyncTask skips its onPostExecute, and clears the task and pending item from the activity.
 */
package com.vellaria.AK47Sounds;

import android.content.DialogInterface;

/**
 * Stops fetching track info when the progress dialog is cancelled
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

	private final Audio154720 activity;

	public ProgressCancelListener(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.playerTask != null) {
			activity.playerTask.cancel(true);
			activity.playerTask = null;
		}
		activity.pendingItem = null;
	}
}
