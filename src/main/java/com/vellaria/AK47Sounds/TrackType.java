package com.vellaria.AK47Sounds;

/**
 * The kinds of track
 */
public enum TrackType {
	AUDIO, LIVE_STREAM;

	/**
	 * Checks whether the track is a live stream
	 */
	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
