package com.vellaria.AK47Sounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist
 */
public class AudioItem implements Parcelable {

	private final String url;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String feed;
	private final String subfeed;
	private final String subscription;

	public AudioItem(String url, String title, String description, TrackType type,
			String feed, String subfeed, String subscription) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
		this.feed = feed;
		this.subfeed = subfeed;
		this.subscription = subscription;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getType() {
		return type;
	}

	public String getFeed() {
		return feed;
	}

	public String getSubfeed() {
		return subfeed;
	}

	public String getSubscription() {
		return subscription;
	}

	/**
	 * Checks whether the url names a file in the playlist's asset folder, that is has no scheme
	 */
	public boolean isAsset() {
		return (url != null) && (Uri.parse(url).getScheme() == null);
	}

	/**
	 * Checks whether the track can be downloaded into the audio cache
	 */
	public boolean isCacheable() {
		return !isAsset();
	}

	/**
	 * Checks whether the url is worth sharing
	 */
	public boolean isUrlShared() {
		return !isAsset();
	}

	/**
	 * Checks whether both items have the same url; a null item or url is never the same
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && (a.url != null) && a.url.equals(b.url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(feed);
		dest.writeString(subfeed);
		dest.writeString(subscription);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
