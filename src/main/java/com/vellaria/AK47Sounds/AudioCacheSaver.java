/*
 * Flattens the AudioCacheMap from the intent into Parcel bytes and writes them to the named file
 * in the app's files dir, in the format AudioCacheLoader reads back. It then broadcasts SAVED or
 * ERROR with the file name.
 */
package com.vellaria.AK47Sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map to a file in the app's files dir and broadcasts SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.vellaria.AK47Sounds.extra.AUDIO_CACHE");
		// Stays ERROR unless the write completes, so a missing map or name also reports ERROR.
		String result = "ERROR";

		if (cache != null && fileName != null && fileName.length() > 0) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any earlier file of that name.
				FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				// Broadcast the error below
			} finally {
				parcel.recycle();
			}
		}

		Intent broadcast = new Intent("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
