/*
 * Handles one intent at a time on the IntentService worker thread. It copies an asset into the
 * public folder for the requested sound type, replaces its media store row, and makes the new row
 * the system default for that type. A missing type extra counts as TYPE_RINGTONE. Any IOException
 * or SecurityException becomes an ERROR broadcast carrying the exception text.
 */
package com.vellaria.AK47Sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an asset track to the public sounds folders and makes it the default ringtone,
 * notification sound or alarm sound. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.vellaria.AK47Sounds.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			// Notification goes to Notifications, alarm to Alarms, and any other type value to
			// Ringtones.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: Environment.DIRECTORY_RINGTONES;
			// The asset path is the folder plus the item's url. For example, folder "sounds" and
			// url "a.mp3" give "sounds/a.mp3", copied as a.mp3.
			File file = copyAsset(folder + "/" + audioItem.getUrl(),
					Environment.getExternalStoragePublicDirectory(directory));
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());

			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, audioItem.getTitle());
			values.put(MediaStore.Audio.Media.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
			// Only the flag that matches the type is true, and the track is kept out of music.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
			values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
			values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
			// The content uri is chosen from the file path, so the delete and insert act on that
			// path's volume.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// a row left by an earlier copy of the same file is replaced
			getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			Uri uri = getContentResolver().insert(contentUri, values);
			// With no row, the default sound is left unchanged.
			if (uri == null) {
				broadcastError("Could not add " + file.getName() + " to the media store");
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The success broadcast carries the type and the new media store uri.
			broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
			broadcast.putExtra(PREFIX + "RINGTONE_URI", uri);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			broadcastError(e.toString());
		} catch (SecurityException e) {
			// no permission to write the storage, the media store or the settings
			broadcastError(e.toString());
		}
	}

	/**
	 * Copies the asset into the folder under its own file name
	 * @return The copy
	 */
	private File copyAsset(String assetPath, File folder) throws IOException {
		// The result is not checked. If the folder is still missing, the FileOutputStream below
		// throws an IOException.
		folder.mkdirs();
		// The copy takes the asset's last path segment as its name, and FileOutputStream truncates
		// any file already there.
		File file = new File(folder, new File(assetPath).getName());
		InputStream in = getAssets().open(assetPath);
		try {
			// Nesting closes the asset stream even when opening the output fails, and closes the
			// output before the input.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Errors carry only the message, with no type or uri.
	 */
	private void broadcastError(String message) {
		Intent broadcast = new Intent(PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}
}
