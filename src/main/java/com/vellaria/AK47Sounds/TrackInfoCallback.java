package com.vellaria.AK47Sounds;

/**
 * Hands a live stream's metadata, or the lack of it, to the activity
 */
public class TrackInfoCallback {

	private final Audio154720 activity;
	private final AudioItem audioItem;

	public TrackInfoCallback(Audio154720 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Shows the track info
	 * @param trackMetadata The stream's metadata, or null when its server gave none
	 */
	void onTrackInfo(TrackMetadata trackMetadata) {
		if (trackMetadata != null) {
			activity.showTrackInfo(audioItem, trackMetadata);
		} else {
			// remembered so the same stream isn't asked again
			activity.lastBad7Html = audioItem.getUrl();
			activity.showTrackInfo(audioItem, TrackMetadata.empty());
		}
	}
}
