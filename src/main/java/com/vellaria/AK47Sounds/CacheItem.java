package com.vellaria.AK47Sounds;

/**
 * One entry of the audio cache: the file that holds a uri's audio and its state
 */
public class CacheItem {

	private String filePath;
	private final String title;
	private CacheStatus status;
	private int progress;
	private boolean downloaded;
	// Resume position in milliseconds
	private int position;

	public CacheItem(String filePath, String title, CacheStatus status, int progress,
			boolean downloaded, int position) {
		this.filePath = filePath;
		this.title = title;
		this.status = status;
		this.progress = progress;
		this.downloaded = downloaded;
		this.position = position;
	}

	/**
	 * A blank item, with no file, that stands for a uri the cache doesn't hold
	 */
	public static CacheItem empty() {
		return new CacheItem("", "", CacheStatus.NONE, 0, false, 0);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public void setStatus(CacheStatus status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
