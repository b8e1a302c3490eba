/*
 * Builds a bare alert dialog for the given activity, titled with the app name, with no message or
 * buttons.
 */
package com.vellaria.AK47Sounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Creates the screen's dialog 0
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name).create();
	}
}
