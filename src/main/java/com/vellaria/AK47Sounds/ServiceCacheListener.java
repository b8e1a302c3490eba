package com.vellaria.AK47Sounds;

/**
 * Broadcasts the status changes of the service's cache
 */
public class ServiceCacheListener implements AudioCacheListener {

	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatus(uri, status);
	}
}
