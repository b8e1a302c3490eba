/*
 * An immutable set of seven stream values: the constructor fills every final field once and the
 * getters only read them. empty() hands out one shared instance whose numbers are all 0, for
 * callers that got no metadata.
 */
package com.vellaria.AK47Sounds;

/**
 * The values that a SHOUTcast server reports in its 7.html page
 */
public class TrackMetadata {

	/**
	 * Created once when the class loads; since no field can change after construction, every
	 * caller of empty() can share this one object.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String currentSong;

	public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String currentSong) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	/**
	 * The shared instance that stands for no metadata
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getCurrentSong() {
		return currentSong;
	}
}
