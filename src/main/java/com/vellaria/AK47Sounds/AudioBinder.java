package com.vellaria.AK47Sounds;

import android.os.Binder;

/**
 * Hands the bound AudioService to its clients
 */
public class AudioBinder extends Binder {

	private final AudioService service;

	public AudioBinder(AudioService service) {
		this.service = service;
	}

	public AudioService getService() {
		return service;
	}
}
