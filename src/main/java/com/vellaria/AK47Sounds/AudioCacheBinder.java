package com.vellaria.AK47Sounds;

import android.os.Binder;

/**
 * Hands the bound AudioCacheService to its clients
 */
public class AudioCacheBinder extends Binder {

	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
