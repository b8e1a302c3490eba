/*
 * Checks Audio154720_PlaylistManager both as the screen uses it on launch and Refresh and by
 * calling onHandleIntent directly with hand-built intents. The file exists once a launched screen
 * has stopped, and the tests edit it between launches to tell a reloaded list from one rebuilt
 * from the string arrays. Each handled intent is judged by the last broadcast it leaves.
 */
package com.vellaria.AK47Sounds;

import static com.vellaria.AK47Sounds.ScreenTest.arrayTitles;
import static com.vellaria.AK47Sounds.ScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	static final String P = "com.vellaria.AK47Sounds.Audio154720.PlaylistManager.", X = "com.vellaria.AK47Sounds.PlaylistManager.extra.";
	final AndroidPart part = new AndroidPart();
	final File file = new File(part.app.getFilesDir(), "Audio154720_playlist.json");

	/**
	 * Runs the service's work on this thread, idles so its broadcasts are delivered, and returns
	 * the last one; it assumes at least one was sent.
	 */
	Intent handle(Intent intent) {
		Robolectric.buildIntentService(Audio154720_PlaylistManager.class).create().get().onHandleIntent(intent);
		AndroidPart.idle();
		List<Intent> sent = shadowOf(part.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	Intent handle(String action) {
		// SAVE and LOAD here use t.json with a one-minute max age, apart from the screen's own
		// file.
		return handle(new Intent(P + "action." + action).putExtra(X + "FILENAME", "t.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
	}

	void edit(String from, String to) throws Exception {
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	/**
	 * Builds the options menu the screen would show and returns its Refresh item, which the tests
	 * hand back to onOptionsItemSelected.
	 */
	MenuItem refresh(Audio154720 a) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.refresh);
	}

	@Test // a second start lists the saved file; Refresh shows the spinner, then the list rebuilt from the arrays
	public void keepsTheListAndRefreshesIt() throws Exception {
		part.launch().pause().stop().destroy();
		// The edited title marks the saved file: seeing it after the second launch proves the list
		// came from the file.
		edit("Burst", "Saved burst");
		Audio154720 a = part.launch().get();
		assertEquals("Saved burst", titles(a).get(1));
		MenuItem refresh = refresh(a);
		a.onOptionsItemSelected(refresh);
		// The item holds an action view, the spinner, while the refresh runs; part.run() finishes
		// it and removes it.
		assertNotNull(refresh.getActionView());
		part.run();
		assertEquals(arrayTitles(a), titles(a));
		assertNull(refresh.getActionView());
	}

	@Test // LOAD of a file older than the max age, or of a corrupt one: NOT_LOADED, and the screen expands the arrays
	public void staleOrCorruptFileIsRebuilt() throws Exception {
		part.launch().pause().stop();
		for (int i = 0; i < 2; ++i) {
			edit("Burst", "Kept burst");
			if (i == 0) {
				// 86460000 ms is 24 hours plus one minute, making the file older than a day.
				file.setLastModified(System.currentTimeMillis() - 86460000L);
			} else {
				edit("{", "[");
			}
			ActivityController<Audio154720> c = part.launch();
			List<Intent> sent = shadowOf(part.app).getBroadcastIntents();
			// NOT_LOADED is the second to last broadcast of the launch, and the list still matches
			// the arrays.
			assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 2).getAction());
			assertEquals(arrayTitles(c.get()), titles(c.get()));
			c.pause().stop();
		}
	}

	@Test // EXPAND with arrays of unequal length: ERROR with ERROR_EXPANDING, which hides the spinner
	public void unusableArraysGiveAnExpandError() {
		Audio154720 a = part.launch().get();
		MenuItem refresh = refresh(a);
		a.onOptionsItemSelected(refresh);
		// The screen's queued refresh intent is handled by hand with a platform string array for
		// titles, whose length differs from the screen's other arrays.
		Intent sent = handle(shadowOf(part.app).getNextStartedService().putExtra(X + "TITLES_RES_ID", android.R.array.phoneTypes));
		assertEquals(P + "broadcast.ERROR", sent.getAction());
		assertEquals("ERROR_EXPANDING", sent.getStringExtra(X + "STATUS"));
		assertNull(refresh.getActionView());
		assertEquals(arrayTitles(a), titles(a));
	}

	@Test // SAVE writes a file that LOAD gives back with the same items, modes and current index; SAVE of no playlist is an ERROR
	public void savedPlaylistLoadsBack() {
		// The playlist is static; null makes SAVE fail and, before LOAD, makes sure the loaded one
		// comes from the file.
		Audio154720_PlaylistManager.setPlaylist(null);
		assertEquals("ERROR_SAVING", handle("SAVE").getStringExtra(X + "STATUS"));
		Playlist saved = new Playlist("f", "act", PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS);
		saved.addItem(new AudioItem("a.wav", "A", "a d", TrackType.AUDIO, "", "", ""));
		saved.addItem(new AudioItem("http://h/s", "S", "s d", TrackType.LIVE_STREAM, "fe", "su", "sc"));
		saved.setCurrentIndex(1);
		Audio154720_PlaylistManager.setPlaylist(saved);
		assertEquals(P + "broadcast.PLAYLIST_SAVED", handle("SAVE").getAction());
		Audio154720_PlaylistManager.setPlaylist(null);
		assertEquals(P + "broadcast.PLAYLIST_LOADED", handle("LOAD").getAction());
		Playlist loaded = Audio154720_PlaylistManager.getPlaylist();
		assertTrue(loaded.isEqual(saved));
		assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		AudioItem item = loaded.getItem(1);
		assertEquals("S s d LIVE_STREAM fe su sc", item.getTitle() + " " + item.getDescription() + " " + item.getType()
				+ " " + item.getFeed() + " " + item.getSubfeed() + " " + item.getSubscription());
	}
}
