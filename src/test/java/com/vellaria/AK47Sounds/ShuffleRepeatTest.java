/*
 * Checks under Robolectric how the shuffle and repeat controls of Audio154720 set the playlist
 * modes, and what each repeat mode does at the end of the last track. icon reads the drawable
 * resource an indicator ImageView was created from, and checked builds a fresh options menu to
 * read an item's checked mark. The first test walks a five-step table through the indicator boxes,
 * comparing toast, icon, stored preference, the service playlist's mode and the checked menu item.
 * It then sets modes by menu and recreates the activity to see them restored. The second test
 * plays the last row under each RepeatMode.
 */
package com.vellaria.AK47Sounds;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

	private static int icon(Audio154720 a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Both create and prepare are called, as the platform does before showing a menu, so checked
	 * marks set at either stage are seen.
	 */
	private static boolean checked(Audio154720 a, int id) {
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	// the boxes and submenus give toast, indicator, stored and applied mode, checked item; kept after recreate
	@Test
	public void boxesAndMenusSetModes() {
		AndroidPart part = new AndroidPart();
		ActivityController<Audio154720> controller = part.launch();
		Audio154720 a = controller.get();
		// The modes are read back from this preferences file under the keys PLAYLIST_MODE and
		// REPEAT_MODE.
		SharedPreferences prefs = a.getSharedPreferences("com.vellaria.AK47Sounds.AudioActivity", 0);
		shadowOf(a.getListView()).performItemClick(2);
		part.run();
		AudioItem current = a.playlist.getCurrentItem();
		List<String> before = ScreenTest.shown(a);
		// Each row holds the box to click, the expected toast string, the indicator view, its
		// expected drawable and the menu item that must be checked. The order matters: shuffle on
		// then off, then three repeat clicks expected to give single, all, off in turn.
		int[][] steps = {
				{ R.id.indicator_shuffle_box, R.string.audio_shuffle_is_on, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on, R.id.shuffle_mode_on },
				{ R.id.indicator_shuffle_box, R.string.audio_shuffle_is_off, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off, R.id.shuffle_mode_off },
				{ R.id.indicator_repeat_box, R.string.repeating_current_song, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one, R.id.repeat_mode_single },
				{ R.id.indicator_repeat_box, R.string.repeating_all_songs, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all, R.id.repeat_mode_all },
				{ R.id.indicator_repeat_box, R.string.repeat_is_off, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_off, R.id.repeat_mode_off } };
		// stored[i] matches steps[i], and i < 2 picks the playlist-mode key and getter. For
		// example, i = 2 clicks the repeat box and expects ONE_TRACK both in REPEAT_MODE and in
		// getRepeatMode().
		String[] stored = { "SHUFFLE", "SEQUENTIAL", "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < steps.length; ++i) {
			int[] step = steps[i];
			a.findViewById(step[0]).performClick();
			Playlist played = part.audioService.getPlaylist();
			assertEquals(a.getString(step[1]), ShadowToast.getTextOfLatestToast());
			assertEquals(step[3], icon(a, step[2]));
			assertEquals(stored[i], prefs.getString(i < 2 ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
			assertEquals(stored[i], (i < 2 ? played.getPlaylistMode() : played.getRepeatMode()).name());
			assertTrue(checked(a, step[4]));
			// Changing a mode must not move the current item.
			assertSame(current, played.getCurrentItem());
			if (i == 0) {
				// the rows show the shuffled order at once, and a row that moved plays its title
				// (a shuffle may keep the old order: off and on again until it doesn't)
				for (int n = 0; (n < 50) && ScreenTest.titles(a).equals(before); ++n) {
					a.findViewById(step[0]).performClick();
					a.findViewById(step[0]).performClick();
				}
				// Idling lets any posted list refresh run before the rows are read.
				AndroidPart.idle();
				List<String> shown = ScreenTest.shown(a);
				assertEquals(ScreenTest.titles(a), shown);
				// This finds the first row whose title differs from the order before shuffling.
				int row = 0;
				while (shown.get(row).equals(before.get(row))) {
					++row;
				}
				shadowOf(a.getListView()).performItemClick(row);
				part.run();
				assertEquals(shown.get(row), part.audioService.getNowPlayingText());
				// Clicking the moved row changed the current item, so the later steps compare
				// against the new one.
				current = played.getCurrentItem();
			}
		}
		// Shuffle on and repeat all are set through the menu this time, so the values restored
		// after recreate come from the menu path.
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		a = controller.recreate().get();
		part.run();
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(a, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(a, R.id.indicator_repeat));
		assertTrue(checked(a, R.id.shuffle_mode_on) && checked(a, R.id.repeat_mode_all));
		assertEquals(PlaylistMode.SHUFFLE, a.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, a.playlist.getRepeatMode());
	}

	// at the end of the last track OFF stops, ONE_TRACK replays it, ALL_TRACKS plays the first
	@Test
	public void endOfLastTrackFollowsRepeatMode() {
		AndroidPart part = new AndroidPart();
		Audio154720 a = part.launch().get();
		AudioService service = part.audioService;
		// Each mode starts again from row 3, the last track, before its mode is set.
		for (RepeatMode mode : RepeatMode.values()) {
			shadowOf(a.getListView()).performItemClick(3);
			part.run();
			service.setRepeatMode(mode);
			// The main looper clock is moved 2100 ms, which the assertions below need to pass the
			// end of the track.
			ShadowLooper.idleMainLooper(2100, MILLISECONDS);
			assertEquals(mode == RepeatMode.OFF ? PlayerState.Stopped : PlayerState.Playing, service.getState());
			assertEquals(mode == RepeatMode.ALL_TRACKS ? 0 : 3, service.getPlaylist().getCurrentIndex());
			// A position under 1000 ms shows that a track that keeps playing restarted near its
			// start.
			assertTrue(service.getPosition() < 1000);
		}
	}
}
