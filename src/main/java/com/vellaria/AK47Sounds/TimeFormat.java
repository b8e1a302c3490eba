package com.vellaria.AK47Sounds;

/**
 * Formats track times
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Formats milliseconds as minutes and seconds, e.g. 65000 gives "1:05"
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
