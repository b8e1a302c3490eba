package com.vellaria.AK47Sounds;

/**
 * Broadcasts the status changes of a cache that the loader has read in
 */
public class LoadedCacheListener implements AudioCacheListener {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatus(uri, status);
	}
}
