/*
 * A Runnable that carries the activity, item and metadata so the dialog change can be posted and
 * run later: run removes dialog 3, applies the info, raises showingTrackInfo, then shows dialog 2.
 */
package com.vellaria.AK47Sounds;

/**
 * Replaces the progress dialog with the track info dialog
 */
public class TrackInfoPoster implements Runnable {

	private final Audio154720 activity;
	private final AudioItem audioItem;
	private final TrackMetadata trackMetadata;

	public TrackInfoPoster(Audio154720 activity, AudioItem audioItem, TrackMetadata trackMetadata) {
		this.activity = activity;
		this.audioItem = audioItem;
		this.trackMetadata = trackMetadata;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.applyTrackInfo(audioItem, trackMetadata);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
