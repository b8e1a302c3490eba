/*
 * Keeps the audio cache as a map from uri to CacheItem and flattens it to and from a Parcel, so it
 * can travel in intents and be written by AudioCacheSaver and read by AudioCacheLoader. A read of
 * an unknown uri gets a fresh blank item that is not stored, so only setStatus adds entries. The
 * other setters change an item only once setStatus has added it, and setStatus also tells the
 * listener.
 */
package com.vellaria.AK47Sounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map of uri to CacheItem, with its files in a folder on external storage.
 * The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	// Stands for a cache that hasn't been made yet
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public String getCachePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.vellaria.AK47Sounds/cache/audio";
	}

	/**
	 * A file in the cache folder named after the uri, with the url's extension
	 */
	@Override
	public String createFilePath(String uri) {
		// nameUUIDFromBytes gives a name-based UUID, so the same uri always maps to the same file
		// name. Example: a url ending in song.mp3 gives the UUID followed by ".mp3"; without an
		// extension only the UUID is used.
		String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if (extension.length() > 0) {
			name += "." + extension;
		}
		return getCachePath() + "/" + name;
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.isDownloaded();
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The blank item is made anew on each call and not put in the map, so writes to it are
		// lost.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getTitle(String uri) {
		return getItem(uri).getTitle();
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).getFilePath();
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).getStatus();
	}

	@Override
	public void setProgress(String uri, int progress) {
		getItem(uri).setProgress(progress);
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		getItem(uri).setDownloaded(downloaded);
	}

	@Override
	public void updateItem(String uri, int progress, CacheStatus status) {
		// Status comes first: setStatus adds a missing item, so the progress then lands on a
		// stored item rather than a throwaway blank.
		setStatus(uri, status);
		setProgress(uri, progress);
	}

	/**
	 * Sets the item's status, adding the item when missing, and tells the listener
	 */
	@Override
	public void setStatus(String uri, CacheStatus status) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		item.setStatus(status);
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		getItem(uri).setFilePath(filePath);
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first, then seven values per entry, in an order that createFromParcel
		// must read back in exactly the same sequence. The listener is not written.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.getFilePath());
			dest.writeString(item.getTitle());
			dest.writeString(item.getStatus().name());
			dest.writeInt(item.getProgress());
			dest.writeInt(item.isDownloaded() ? 1 : 0);
			dest.writeInt(item.getPosition());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String uri = in.readString();
				// Java evaluates the constructor arguments left to right, which matches the write
				// order: path, title, status, progress, downloaded, position.
				map.items.put(uri, new CacheItem(in.readString(), in.readString(),
						CacheStatus.valueOf(in.readString()), in.readInt(), in.readInt() != 0,
						in.readInt()));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
