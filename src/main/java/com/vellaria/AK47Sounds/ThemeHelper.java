package com.vellaria.AK47Sounds;

import android.app.Activity;

/**
 * Applies the stored theme to a screen
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	/**
	 * The manifest's theme is the only one that ships, so there is nothing to apply
	 */
	public static void apply(Activity activity) {
	}
}
