package com.vellaria.AK47Sounds;

import android.widget.Toast;

/**
 * Closes the progress dialog when it was shown with no item to fetch info on
 */
public class NoItemHandler implements Runnable {

	private final Audio154720 activity;

	public NoItemHandler(Audio154720 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
