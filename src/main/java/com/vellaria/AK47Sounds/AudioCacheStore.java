package com.vellaria.AK47Sounds;

/**
 * The audio cache: one item per uri, with its file, status and download progress
 */
public interface AudioCacheStore {

	String getCachePath();

	String createFilePath(String uri);

	boolean isCached(String uri);

	boolean hasItem(String uri);

	CacheItem getItem(String uri);

	String getTitle(String uri);

	String getFilePath(String uri);

	CacheStatus getStatus(String uri);

	void setProgress(String uri, int progress);

	void setDownloaded(String uri, boolean downloaded);

	void updateItem(String uri, int progress, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setFilePath(String uri, String filePath);

	void setListener(AudioCacheListener listener);
}
