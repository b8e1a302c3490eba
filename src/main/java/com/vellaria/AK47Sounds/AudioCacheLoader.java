/*
 * Rebuilds an AudioCacheMap from raw Parcel bytes stored in the app's files dir. It broadcasts
 * LOADED with the map or ERROR without it, and both carry the file name that was asked for.
 */
package com.vellaria.AK47Sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from a file in the app's files dir and broadcasts it with LOADED,
 * or ERROR
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
		AudioCacheMap cache = null;

		// A null or empty name skips reading and goes straight to ERROR.
		if (fileName != null && fileName.length() > 0) {
			Parcel parcel = Parcel.obtain();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileInputStream in = openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				byte[] data = bytes.toByteArray();
				// unmarshall leaves the read position at the end, so it must be reset to 0 before
				// the map is read back.
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				// A missing or unreadable file: broadcast the error below
			} finally {
				// Recycling in finally returns the parcel on success and on failure alike.
				parcel.recycle();
			}
		}

		Intent broadcast = new Intent("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast."
				+ (cache != null ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", fileName);
		if (cache != null) {
			broadcast.putExtra("com.vellaria.AK47Sounds.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
