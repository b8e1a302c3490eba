/*
 * Drives the player screen through AndroidPart, pressing its views and menu and checking
 * AudioService's state, the playlist index and the shown title, with main-looper time advanced by
 * hand to watch the seek bar and clock. The rest checks TimeFormat and Playlist's moves, shuffle
 * and comparisons on plain objects.
 */
package com.vellaria.AK47Sounds;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest {

	private AndroidPart part;
	private Audio154720 a;

	/**
	 * part.run() follows each click so the intents it starts reach AudioService and the looper's
	 * posted work runs.
	 */
	private void click(int id) {
		a.findViewById(id).performClick();
		part.run();
	}

	private void check(PlayerState state, int index, String title) {
		assertEquals(state, part.audioService.getState());
		assertEquals(index, a.playlist.getCurrentIndex());
		assertEquals(title, ((TextView) a.findViewById(R.id.track_title)).getText().toString());
	}

	// a tapped row plays; pause blinks the time, play resumes, seek, stop (button, menu), next/prev
	@Test
	public void tappedRowPlaysAndControlsWork() {
		part = new AndroidPart();
		a = part.launch().get();
		ListView list = a.getListView();
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		TextView time = (TextView) a.findViewById(R.id.time_current);
		View play = a.findViewById(R.id.play), pause = a.findViewById(R.id.pause);
		for (int row = 1; row <= 2; ++row) {
			shadowOf(list).performItemClick(row);
			part.run();
			check(PlayerState.Playing, row, ((AudioItem) list.getItemAtPosition(row)).getTitle());
			assertEquals(View.GONE, play.getVisibility());
			assertEquals(View.VISIBLE, pause.getVisibility());
			// Child index equals list position here because, as ScreenTest shows, all four rows
			// are laid out.
			assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.row_state).getVisibility());
			// The seek bar's max is the 2000 ms duration AndroidPart gives every data source.
			assertEquals(AndroidPart.DURATION_MILLIS, bar.getMax());
			ShadowLooper.idleMainLooper(1000, MILLISECONDS);
			assertTrue(bar.getProgress() >= 1000);
			assertEquals("0:01", time.getText().toString());
			click(R.id.pause);
			assertEquals(PlayerState.Paused, part.audioService.getState());
			assertEquals(View.VISIBLE, play.getVisibility());
			// While paused the time blinks: hidden 500 ms in, shown again at 1000 ms.
			ShadowLooper.idleMainLooper(500, MILLISECONDS);
			assertEquals(View.INVISIBLE, time.getVisibility());
			ShadowLooper.idleMainLooper(500, MILLISECONDS);
			assertEquals(View.VISIBLE, time.getVisibility());
			click(R.id.play);
			ShadowLooper.idleMainLooper(500, MILLISECONDS);
			assertEquals(PlayerState.Playing, part.audioService.getState());
			assertEquals(View.VISIBLE, time.getVisibility());
			// Called with fromUser true as a drag would be; 400 ms shows as 0:00 since part
			// seconds are dropped.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 400, true);
			part.run();
			assertEquals(400, part.audioService.getPosition());
			assertEquals(400, bar.getProgress());
			assertEquals("0:00", time.getText().toString());
			if (row == 1) {
				click(R.id.stop);
			} else {
				shadowOf(a).clickMenuItem(R.id.stop);
				part.run();
			}
			check(PlayerState.Stopped, row, "");
			assertEquals(0, bar.getProgress());
			assertEquals(View.VISIBLE, play.getVisibility());
		}
		// From index 2, next moves to 3 and previous back to 2, both leaving the player Playing.
		click(R.id.next);
		check(PlayerState.Playing, 3, "Reload");
		click(R.id.prev);
		check(PlayerState.Playing, 2, "Full auto");
	}

	// times show as m:ss
	@Test
	public void formatsTimes() {
		assertEquals("0:00", TimeFormat.format(0));
		// 65999 ms is 65 whole seconds, so 1:05; 4500000 ms is 4500 s, 75 minutes that don't roll
		// over into hours.
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("75:00", TimeFormat.format(4500000));
	}

	/**
	 * A SEQUENTIAL playlist of AUDIO items built from the given urls, in order.
	 */
	private static Playlist list(String folder, RepeatMode mode, String... urls) {
		Playlist p = new Playlist(folder, "A", PlaylistMode.SEQUENTIAL, mode);
		for (String url : urls) {
			p.addItem(new AudioItem(url, url, "", TrackType.AUDIO, "", "", ""));
		}
		return p;
	}

	private static void move(Playlist p, int from, boolean manual, boolean moved, int to) {
		p.setCurrentIndex(from);
		assertEquals(moved, p.moveToNext(manual ? TrackAdvance.MANUAL : TrackAdvance.AUTOMATIC));
		assertEquals(to, p.getCurrentIndex());
	}

	// next in the middle and at the end per repeat mode (ONE_TRACK only on AUTOMATIC); previous stops at 0
	@Test
	public void movesFollowRepeatMode() {
		for (RepeatMode mode : RepeatMode.values()) {
			Playlist p = list("f", mode, "a", "b", "c", "d");
			boolean one = mode == RepeatMode.ONE_TRACK, all = mode == RepeatMode.ALL_TRACKS;
			// From index 1 of 4: a manual next always goes to 2, an automatic one stays at 1 only
			// under ONE_TRACK.
			move(p, 1, true, true, 2);
			move(p, 1, false, true, one ? 1 : 2);
			// From the last index 3: manual next wraps to 0 and succeeds only with ALL_TRACKS;
			// automatic next succeeds unless OFF, landing on 0 for ALL_TRACKS and staying on 3 for
			// ONE_TRACK.
			move(p, 3, true, all, all ? 0 : 3);
			move(p, 3, false, mode != RepeatMode.OFF, all ? 0 : 3);
		}
		Playlist p = list("f", RepeatMode.OFF, "a", "b");
		p.setCurrentIndex(1);
		assertTrue(p.moveToPrevious());
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
	}

	// shuffle keeps the items and the current one; a reloaded copy is the same playlist, equal in order and index
	@Test
	public void shuffleAndReloadedCopy() {
		Playlist p = list("f", RepeatMode.OFF, "a", "b", "c", "d"), copy = list("f", RepeatMode.OFF, "a", "b", "c", "d");
		p.setCurrentIndex(2);
		copy.setCurrentIndex(2);
		assertTrue(p.isEqual(copy));
		copy.setCurrentIndex(1);
		// isEqual needs the same index; isSamePlaylist accepts a different index or item order but
		// not another folder.
		assertTrue(p.isSamePlaylist(copy) && !p.isEqual(copy));
		Playlist reversed = list("f", RepeatMode.OFF, "d", "c", "b", "a");
		reversed.setCurrentIndex(2);
		assertTrue(p.isSamePlaylist(reversed) && !p.isEqual(reversed));
		assertFalse(p.isSamePlaylist(list("g", RepeatMode.OFF, "a", "b", "c", "d")));
		AudioItem current = p.getCurrentItem();
		// Ten rounds, since one random shuffle could keep the order by chance.
		for (int i = 0; i < 10; ++i) {
			p.shuffle();
			assertSame(current, p.getCurrentItem());
			List<String> urls = new ArrayList<String>();
			for (int j = 0; j < p.size(); ++j) {
				urls.add(p.getItemKey(j));
			}
			Collections.sort(urls);
			assertEquals("[a, b, c, d]", urls.toString());
		}
	}
}
