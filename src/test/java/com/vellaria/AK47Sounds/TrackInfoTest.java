/*
 * Checks the track-info dialog of Audio154720: the texts shown for local rows, values fetched from
 * a live stream's 7.html page, the parser of that page, and the failure, cancel and rotation
 * paths. setUp runs AsyncTasks inline on submit, so info can open the progress dialog, idle, and
 * find the result dialog. Two tests replace that executor to hold or drop tasks instead. A JDK
 * HttpServer on a free loopback port serves the 7.html page, and tearDown stops it. The helpers
 * live, info, item, ok and text are shared by the tests.
 */
package com.vellaria.AK47Sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Only the live-stream test sets this, hence the null check in tearDown.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// Runnable::run executes each task on the calling thread as it is submitted, so a fetch is
		// finished before info idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		if (server != null) {
			// A zero delay stops the server at once and frees its port before the next test.
			server.stop(0);
		}
	}

	// "Track info" on two rows shows each row's own title and description, OK closes it
	@Test
	public void trackInfoShowsTheRowsOwnTexts() {
		Audio154720 a = new AndroidPart().launch().get();
		String[] titles = a.getResources().getStringArray(R.array.Audio154720_track_titles);
		String[] texts = a.getResources().getStringArray(R.array.Audio154720_track_descriptions);
		// For a local track, both the stream-values text and the artist heading stay hidden.
		for (int row : new int[] { 1, 3 }) {
			Dialog d = info(a, row);
			assertEquals(titles[row], text(d, R.id.title_text));
			assertEquals(texts[row], text(d, R.id.description_text));
			assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(View.GONE, d.findViewById(R.id.artist_heading).getVisibility());
			ok(a, d);
		}
	}

	// a live stream shows its server's 7.html values; an unreachable one shows none and sets lastBad7Html
	@Test
	public void liveStreamShowsItsServersValues() throws Exception {
		// Port 0 lets the system choose a free port, read back with getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The handler answers 200 with the page, gives its byte length as the content length and
		// closes the exchange.
		server.createContext("/7.html", x -> {
			byte[] b = "<html><body>12,1,30,100,20,128,Band - Song</body></html>".getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		Audio154720 a = new AndroidPart().launch().get();
		// live replaces the playlist with one stream at /live on this server, and the dialog's
		// values come from the 7.html context served beside it.
		Dialog d = info(live(a, "http://127.0.0.1:" + server.getAddress().getPort() + "/live"), 0);
		String nl = System.getProperty("line.separator");
		// The title joins the item title, a blank line and the last value (the song). Going by the
		// assertions, 12 is listeners, 20 unique, 30 peak, 100 max, 128 the bitrate, and status 1
		// shows as "Stream is up".
		assertEquals("Radio" + nl + nl + "Band - Song", text(d, R.id.title_text));
		assertEquals("Stream is up" + nl + "Listeners: 12 (20 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
		ok(a, d);
		// Binding a system-chosen port and then closing it leaves a port with no listener, so the
		// fetch fails. The dialog then shows the title alone and records the URL in lastBad7Html.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		d = info(live(a, url), 0);
		assertEquals("Radio", text(d, R.id.title_text));
		assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(url, a.lastBad7Html);
	}

	// 7.html gives seven values, the song keeping its commas; a page without them gives null
	@Test
	public void parseReadsSevenValues() {
		TrackMetadata m = RemoteInfoTask.parse("<html><body>3,0,9,50,7,64,A, B, C</body></html>");
		// The getters come in page order: current, status, peak, max, unique, bitrate, song.
		// Everything after the sixth comma is the song, so "A, B, C" stays whole.
		assertEquals("3 0 9 50 7 64 A, B, C", m.getCurrentListeners() + " " + m.getStatus() + " " + m.getPeakListeners()
				+ " " + m.getMaxListeners() + " " + m.getUniqueListeners() + " " + m.getBitrate() + " " + m.getCurrentSong());
		assertNull(RemoteInfoTask.parse("<html><body>Server is down</body></html>"));
		// A non-number among the six counts, here the bitrate, also gives null.
		assertNull(RemoteInfoTask.parse("<html><body>3,0,9,50,7,x,A</body></html>"));
	}

	// rules: an asset that can't be opened gives the error toast; cancelling the progress dialog cancels the fetch
	@Test
	public void failedOrCancelledFetchShowsNoInfo() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks are collected rather than run, so the test decides when the fetch finishes.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		Audio154720 a = new AndroidPart().launch().get();
		a.playlist.addItem(new AudioItem("missing.wav", "Gone", "", TrackType.AUDIO, null, null, null));
		// item(4) targets the appended row, whose missing asset yields the error toast and no
		// dialog under id 3.
		a.onContextItemSelected(item(4));
		AndroidPart.idle();
		assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getDialogById(3));
		a.onContextItemSelected(item(0));
		// Cancelling the progress dialog while row 0's fetch waits in the queue must clear
		// playerTask and pendingItem.
		ShadowDialog.getLatestDialog().cancel();
		AndroidPart.idle();
		assertTrue((a.playerTask == null) && (a.pendingItem == null) && (queued.size() == 1));
		// The late task runs after the cancel and must still show no info.
		queued.get(0).run();
		AndroidPart.idle();
		assertFalse(a.showingTrackInfo || ShadowDialog.getLatestDialog().isShowing());
	}

	// a rotation while a sound's info is fetched, before the reloaded playlist is back, ends in the error toast
	@Test
	public void rotationBeforeThePlaylistIsBackShowsTheError() {
		// Dropping every task keeps the fetch pending across the rotation and keeps the reloaded
		// playlist from coming back.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<Audio154720> before = new AndroidPart().launch();
		before.get().onContextItemSelected(item(1));
		Bundle state = new Bundle();
		before.pause().saveInstanceState(state);
		// what Android's saveManagedDialogs keeps of the showing dialog 3; Robolectric's showDialog bypasses it
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", shadowOf(before.get()).getDialogById(3).onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		before.stop().destroy();
		// The new activity is built from the saved state, so it restores the progress dialog while
		// its playlist is still null. It must end in the error toast, with pendingItem cleared and
		// nothing left under id 3.
		Audio154720 a = Robolectric.buildActivity(Audio154720.class).setup(state).get();
		AndroidPart.idle();
		assertNull(a.playlist);
		assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertTrue((a.pendingItem == null) && (shadowOf(a).getDialogById(3) == null));
	}

	/**
	 * The replacement playlist is sequential with repeat off and holds the single LIVE_STREAM item
	 * at row 0.
	 */
	private static Audio154720 live(Audio154720 a, String url) {
		a.playlist = new Playlist("", "", PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
		a.playlist.addItem(new AudioItem(url, "Radio", "", TrackType.LIVE_STREAM, null, null, null));
		return a;
	}

	/**
	 * The progress dialog must show first. After idling, nothing may remain under id 3, the latest
	 * dialog must be showing and showingTrackInfo must be set.
	 */
	private static Dialog info(Audio154720 a, int row) {
		a.onContextItemSelected(item(row));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		AndroidPart.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(a).getDialogById(3) == null && d.isShowing() && a.showingTrackInfo);
		return d;
	}

	/**
	 * This builds the context item the tests select a row's info with: its id is the row and its
	 * group is 6.
	 */
	private static RoboMenuItem item(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		return item;
	}

	/**
	 * Pressing the positive button must close the dialog, clear showingTrackInfo and leave nothing
	 * under id 2.
	 */
	private static void ok(Audio154720 a, Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidPart.idle();
		assertFalse(d.isShowing() || a.showingTrackInfo || (shadowOf(a).getDialogById(2) != null));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
