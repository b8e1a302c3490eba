package com.vellaria.AK47Sounds;

import android.content.Context;
import android.content.Intent;

/**
 * The action bar's share item, named in the options menu
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/**
	 * Sets the file that keeps the share history
	 */
	public void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	/**
	 * Sets the intent that the share item starts
	 */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
