/*
 * Checks setting a track as ringtone, notification or alarm sound: a context menu choice starts
 * SetRingtoneService, which copies the asset to the public folder for that type, inserts it in
 * MediaStore with the one matching flag, makes it the default and broadcasts RINGTONE_SET. The
 * other tests cover unmounted storage, where only a toast appears, and a missing asset, which
 * gives ERROR.
 */
package com.vellaria.AK47Sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

	private static final String PREFIX = "com.vellaria.AK47Sounds.SetRingtoneService.";

	/**
	 * The group id picks the sound type, 1 to 3 in the order of the arrays below, and the id
	 * carries the row number.
	 */
	private static RoboMenuItem item(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/**
	 * Last broadcast sent so far; the tests read it right after the work that sent it.
	 */
	private static Intent lastBroadcast(AndroidPart part) {
		List<Intent> sent = shadowOf(part.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	// items 1-3 on two rows copy the sound, insert it with its flag (recorded: Robolectric's fake refuses _data), set it, broadcast
	@Test
	public void setsEachSoundTypeFromTheContextMenu() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		AndroidPart part = new AndroidPart();
		ShadowContentResolver resolver = shadowOf(part.app.getContentResolver());
		Audio154720 activity = part.launch().get();
		shadowOf((TelephonyManager) part.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] files = { "ak47_burst.wav", "ak47_reload.wav" };
		// Rows 1 and 3 pair with the two asset files in the same order.
		int[] rows = { 1, 3 };
		for (int r = 0; r < 2; r++) {
			byte[] sound;
			// Expected bytes come straight from the asset the service copies.
			try (InputStream in = part.app.getAssets().open("Audio154720/playlist_623594_629005_154720/" + files[r])) {
				sound = in.readAllBytes();
			}
			for (int t = 0; t < 3; t++) {
				activity.onContextItemSelected(item(t + 1, rows[r]));
				part.run();
				// The copy lands in the public folder for type t under the asset's own name.
				File file = new File(Environment.getExternalStoragePublicDirectory(folders[t]), files[r]);
				assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
				Intent set = lastBroadcast(part);
				assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
				Uri uri = set.getParcelableExtra(PREFIX + "RINGTONE_URI");
				List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
				// The newest insert is the one this selection made.
				ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
				assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
				// Exactly the flag for type t is true and the other two false, e.g. t = 1 gives
				// only IS_NOTIFICATION.
				for (int f = 0; f < 3; f++) {
					assertEquals(f == t, values.getAsBoolean(flags[f]));
				}
				// The default for this type is the URI that RINGTONE_SET carried.
				assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, types[t]));
			}
		}
	}

	// without mounted external storage the screen only shows its toast
	@Test
	public void unmountedStorageStartsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AndroidPart part = new AndroidPart();
		Audio154720 activity = part.launch().get();
		// Group 3 is the alarm, matching the toast text.
		activity.onContextItemSelected(item(3, 0));
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(part.app).getNextStartedService());
	}

	// a sound that can't be copied broadcasts ERROR and sets no default
	@Test
	public void missingAssetBroadcastsError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidPart part = new AndroidPart();
		// Built by hand with an item whose file is not in the asset folder, so the copy fails.
		Intent intent = new Intent(part.app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", TrackType.AUDIO, null, null, null))
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio154720/playlist_623594_629005_154720")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		part.app.startService(intent);
		part.run();
		assertEquals(PREFIX + "ERROR", lastBroadcast(part).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(part.app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
