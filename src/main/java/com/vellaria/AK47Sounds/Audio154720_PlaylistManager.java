/*
 * Runs one playlist job per intent on the service's worker thread, chosen by the action: LOAD
 * reads a JSON file from the app's files dir, EXPAND appends items from four string-array
 * resources and may then save, and SAVE writes the playlist back. The playlist and the status are
 * static, so other threads can follow a job through the static getters while it runs. Each job
 * that finishes sets the status before it broadcasts. All action names and extra keys are built
 * from the two prefix constants.
 */
package com.vellaria.AK47Sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads, expands and saves the playlist in the background and broadcasts the outcome. The
 * playlist is handed over through the static setter before the service starts.
 */
public class Audio154720_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.vellaria.AK47Sounds.Audio154720.PlaylistManager.";
	/**
	 * This differs from PREFIX, so senders must build extra keys from this exact string.
	 */
	private static final String EXTRA = "com.vellaria.AK47Sounds.PlaylistManager.extra.";

	/**
	 * Volatile so that a playlist set by a caller on another thread is seen by the worker thread,
	 * and a loaded playlist is seen the other way round.
	 */
	private static volatile Playlist playlist;
	private static volatile PlaylistStatus status = PlaylistStatus.NONE;

	public Audio154720_PlaylistManager() {
		super("Audio154720_PlaylistManager");
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public static PlaylistStatus getStatus(Context context) {
		return status;
	}

	/**
	 * Checks whether a load, expansion or save is under way
	 */
	public static boolean isActive(Context context) {
		// Reads the field once so that all three tests see the same value.
		PlaylistStatus current = status;
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING)
				|| (current == PlaylistStatus.SAVING);
	}

	public static boolean isExpanding(Context context) {
		return status == PlaylistStatus.EXPANDING;
	}

	public static boolean isSaved(Context context) {
		return status == PlaylistStatus.SAVED;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		// An action that matches none of the three leaves the status untouched and sends nothing.
		if ((PREFIX + "action.LOAD").equals(action)) {
			status = PlaylistStatus.LOADING;
			// A missing max-age extra gives 0, so any file not dated in the future counts as too
			// old and the load fails.
			if (load(fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))) {
				status = PlaylistStatus.LOADED;
				broadcast("PLAYLIST_LOADED");
			} else {
				status = PlaylistStatus.NOT_LOADED;
				broadcast("PLAYLIST_NOT_LOADED");
			}
		} else if ((PREFIX + "action.EXPAND").equals(action)) {
			status = PlaylistStatus.EXPANDING;
			// The playlist is taken once so that the expansion and the save work on the same
			// object even if setPlaylist runs meanwhile.
			final Playlist target = playlist;
			if (!expand(target, intent)) {
				broadcastError(PlaylistStatus.ERROR_EXPANDING);
				return;
			}
			// An expanded playlist that is saved as well reports SAVED, so it is reloaded later
			// rather than expanded again.
			boolean saved = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false) && save(target, fileName);
			// Without the save extra, the && skips save entirely; a failed save still reports
			// EXPANDED, not an error.
			status = saved ? PlaylistStatus.SAVED : PlaylistStatus.EXPANDED;
			broadcast("PLAYLIST_EXPANDED");
		} else if ((PREFIX + "action.SAVE").equals(action)) {
			status = PlaylistStatus.SAVING;
			// A null playlist throws inside save, where the exception is caught, so it ends as
			// ERROR_SAVING.
			if (save(playlist, fileName)) {
				status = PlaylistStatus.SAVED;
				broadcast("PLAYLIST_SAVED");
			} else {
				broadcastError(PlaylistStatus.ERROR_SAVING);
			}
		}
	}

	/**
	 * Reads the playlist file when it is younger than maxAge; false when missing, too old or
	 * unreadable
	 */
	private boolean load(String fileName, long maxAge) {
		try {
			File file = new File(getFilesDir(), fileName);
			// Example: maxAge 3600000 and a file changed ten minutes ago give an age of 600000,
			// which is under the limit, so the file is read.
			if (!file.isFile() || (System.currentTimeMillis() - file.lastModified() >= maxAge)) {
				return false;
			}
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(openFileInput(fileName));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			// folder, activityName and the item text fields may be absent and come back as null.
			// The enum, currentIndex and items keys are required, and a missing one or an unknown
			// enum name throws and returns false.
			Playlist loaded = new Playlist(json.optString("folder", null), json.optString("activityName", null),
					PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); ++i) {
				JSONObject item = items.getJSONObject(i);
				loaded.addItem(new AudioItem(item.optString("url", null), item.optString("title", null),
						item.optString("description", null), TrackType.valueOf(item.getString("type")),
						item.optString("feed", null), item.optString("subfeed", null),
						item.optString("subscription", null)));
			}
			loaded.setCurrentIndex(json.getInt("currentIndex"));
			loaded.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
			// The shared field is replaced only after the whole file has parsed, so a failed load
			// keeps the previous playlist.
			playlist = loaded;
			return true;
		} catch (Exception e) {
			// A corrupt file counts as no file: the playlist is expanded again
			return false;
		}
	}

	/**
	 * Adds an item to the playlist for each entry of the four track arrays; false when there is
	 * no playlist or the arrays are empty or of unequal lengths
	 */
	private boolean expand(Playlist target, Intent intent) {
		try {
			Resources res = getResources();
			// A missing id extra falls back to 0, which no resource has, so the lookup throws and
			// expand returns false.
			String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
			String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
			String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
			String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
			// All lengths are checked before anything is added: 3 files, 3 titles, 2 descriptions
			// and 3 types return false with the playlist unchanged.
			if ((target == null) || (files.length == 0) || (titles.length != files.length)
					|| (descriptions.length != files.length) || (types.length != files.length)) {
				return false;
			}
			for (int i = 0; i < files.length; ++i) {
				// Items are appended to any the playlist already holds. An unknown type name
				// throws midway and returns false, with the earlier items kept.
				target.addItem(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i]), "", "", ""));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the playlist as JSON to the file; false on failure
	 */
	private boolean save(Playlist source, String fileName) {
		try {
			JSONArray items = new JSONArray();
			for (int i = 0; i < source.size(); ++i) {
				AudioItem item = source.getItem(i);
				// org.json drops a key whose value is null, and load's optString turns the missing
				// key back into null.
				items.put(new JSONObject()
						.put("url", item.getUrl())
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("type", item.getType().name())
						.put("feed", item.getFeed())
						.put("subfeed", item.getSubfeed())
						.put("subscription", item.getSubscription()));
			}
			JSONObject json = new JSONObject()
					.put("folder", source.getFolder())
					.put("activityName", source.getActivityName())
					.put("currentIndex", source.getCurrentIndex())
					.put("playerState", source.getPlayerState().name())
					.put("playlistMode", source.getPlaylistMode().name())
					.put("repeatMode", source.getRepeatMode().name())
					.put("items", items);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void broadcastError(PlaylistStatus error) {
		// Set before sending so that a receiver asking getStatus already sees the error.
		status = error;
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATUS", error.name());
		sendBroadcast(intent);
	}

	private void broadcast(String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
