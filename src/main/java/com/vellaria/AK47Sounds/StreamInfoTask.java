package com.vellaria.AK47Sounds;

import android.media.MediaPlayer;

/**
 * Checks in the background that a track at a url loads into a media player
 */
public class StreamInfoTask extends PlayerTask<String, Boolean> {

	private final TrackLoadCallback callback;

	public StreamInfoTask(TrackLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(urls[0]);
			player.prepare();
			return Boolean.TRUE;
		} catch (Exception e) {
			// any failure to set or prepare the source means the track doesn't load
			return Boolean.FALSE;
		} finally {
			player.release();
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		callback.onResult(loaded.booleanValue());
	}
}
