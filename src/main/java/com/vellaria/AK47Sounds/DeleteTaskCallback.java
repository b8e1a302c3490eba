package com.vellaria.AK47Sounds;

/**
 * Updates the cache and broadcasts once a cached file has been deleted, or could not be
 */
public class DeleteTaskCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteTaskCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	public void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, path);
		}
	}
}
