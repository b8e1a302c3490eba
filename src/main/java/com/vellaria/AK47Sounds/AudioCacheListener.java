package com.vellaria.AK47Sounds;

/**
 * Told when the status of a cache item changes
 */
public interface AudioCacheListener {

	void onStatusChanged(String uri, CacheStatus status);
}
