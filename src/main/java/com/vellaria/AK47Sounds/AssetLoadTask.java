package com.vellaria.AK47Sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Checks in the background that an asset track loads into a media player
 */
public class AssetLoadTask extends PlayerTask<AssetFileDescriptor, Boolean> {

	private final TrackLoadCallback callback;

	public AssetLoadTask(TrackLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			player.prepare();
			return Boolean.TRUE;
		} catch (Exception e) {
			// any failure to set or prepare the source means the track doesn't load
			return Boolean.FALSE;
		} finally {
			player.release();
			try {
				descriptor.close();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		callback.onResult(loaded.booleanValue());
	}
}
