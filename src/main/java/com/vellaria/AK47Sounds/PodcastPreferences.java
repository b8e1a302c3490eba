package com.vellaria.AK47Sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored playing preferences
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The stored stream type, STREAM when none is stored
	 */
	public static StreamType getStreamType(Context context) {
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("streamType", StreamType.STREAM.name()));
	}
}
