package com.vellaria.AK47Sounds;

import android.content.Context;

/**
 * Looks up the action bar's resources
 */
public class ActionBarHelper {

	/**
	 * The id of the named drawable, or 0 when there is none
	 */
	public int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
