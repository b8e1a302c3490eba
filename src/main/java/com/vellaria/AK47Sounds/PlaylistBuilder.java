package com.vellaria.AK47Sounds;

import android.app.Activity;
import android.content.Context;

/**
 * Builds an empty playlist with the given settings; the playlist manager's EXPAND fills it
 */
public class PlaylistBuilder {

	private String path;
	private String activityName;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	public PlaylistBuilder(Context context) {
	}

	/**
	 * The asset folder of the playlist's files
	 */
	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	/**
	 * The screen that shows the playlist
	 */
	public PlaylistBuilder setActivity(Activity activity) {
		this.activityName = activity.getClass().getName();
		return this;
	}

	/**
	 * The source of the items; the one source, AUTOMATIC, is the track arrays that EXPAND reads
	 */
	public PlaylistBuilder setSource(PlaylistSource source) {
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setActivityName(String activityName) {
		this.activityName = activityName;
		return this;
	}

	public Playlist build() {
		return new Playlist(path, activityName, playlistMode, repeatMode);
	}
}
