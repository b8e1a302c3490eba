package com.vellaria.AK47Sounds;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the action bar and the app's names for sharing
 */
public final class ShareHelper {

	private ShareHelper() {
	}

	/**
	 * The stored theme index; 0, the manifest's theme, when none is stored
	 */
	public static int getThemeIndex(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("themeIndex", 0);
	}

	/**
	 * The app's name under the given theme
	 */
	public static String getAppName(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int iconId) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (iconId != 0) {
			actionBar.setIcon(iconId);
		}
	}

	/**
	 * Applies the theme to the screen; the manifest's theme 0 is the only one that ships, so
	 * there is nothing to change
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
	}

	/**
	 * Updates the action bar for the theme; like applyTheme, nothing to change for theme 0
	 */
	public static void updateActionBar(ActionBar actionBar, int themeIndex) {
	}

	/**
	 * Handles the menu items of its own; the menus hold none, so nothing is handled
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		return false;
	}
}
