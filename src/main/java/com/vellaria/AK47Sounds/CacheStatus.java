package com.vellaria.AK47Sounds;

/**
 * The states of an item of the audio cache
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
