/*
 * Drives AudioCacheService end to end: each test sends it intents through AndroidPart, which also
 * delivers the service intents that follow, then checks files on disk and the cache's broadcasts
 * in order. A local HttpServer on a free port serves fixed bodies, an HTML page and a slow body
 * that stalls until the release latch opens. events() reads only broadcasts added since its last
 * call, so each assertion covers just the sends before it.
 */
package com.vellaria.AK47Sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Package prefix joined to every action, extra and broadcast name the tests build or match.
	 */
	private static final String P = "com.vellaria.AK47Sounds.";
	private static final byte[] ONE = "RIFF one sound".getBytes(), TWO = "ID3 the second sound".getBytes();
	/**
	 * Starts at 1; /slow.ogg waits on it between its two halves, holding a download open until the
	 * test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AndroidPart part;
	private AudioCacheService cache;
	private int seen;

	@Before
	public void setUp() throws Exception {
		// Port 0 asks the system for any free port; base is then built from the port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/one.ogg", "audio/ogg", ONE);
		serve("/two.mp3", "audio/mpeg", TWO);
		serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			// A length of 0 makes the response chunked with no declared size, so the client can't
			// see the end until out is closed.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(ONE);
			out.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(TWO);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		part = new AndroidPart();
		send("START", null, null);
		cache = (AudioCacheService) part.services.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Opened first so a stalled /slow.ogg handler can finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * For example send("DOWNLOAD", uri, null) starts AudioCacheService with action P +
	 * "AudioCache.action.DOWNLOAD"; part.run() then delivers it and every service intent that
	 * follows.
	 */
	private void send(String action, String uri, String fileName) {
		part.app.startService(new Intent(P + "AudioCache.action." + action, null, part.app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.FILENAME", fileName));
		part.run();
	}

	private List<String> events() {
		List<Intent> sent = shadowOf(part.app).getBroadcastIntents();
		List<String> result = new ArrayList<String>();
		for (Intent intent : sent.subList(seen, sent.size())) {
			String action = intent.getAction(), status = intent.getStringExtra(P + "extra.STATUS");
			// Only AudioCache broadcasts count: P + "AudioCache.broadcast.STATUS_CHANGE" with
			// status QUEUED becomes "STATUS_CHANGE QUEUED", a DOWNLOADED with no status just
			// "DOWNLOADED".
			if (action.startsWith(P + "AudioCache.broadcast.")) {
				result.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}
		seen = sent.size();
		return result;
	}

	// DOWNLOAD, again, SAVE_CACHE, DELETE, LOAD_CACHE and the binder's switchCache, with their broadcasts
	@Test
	public void downloadsDeletesSavesAndLoadsTheCache() throws Exception {
		String one = base + "/one.ogg", two = base + "/two.mp3";
		for (String uri : new String[] { one, two }) {
			send("DOWNLOAD", uri, null);
			assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
					"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());
			File file = new File(cache.getFilePath(uri));
			assertEquals(new File(cache.getCachePath()), file.getParentFile());
			// Comparing uri with == works because it is the very String taken from the array
			// holding one.
			assertArrayEquals(uri == one ? ONE : TWO, Files.readAllBytes(file.toPath()));
		}
		send("DOWNLOAD", one, null);
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
		// a.dat is saved while both files are cached and b.dat after one is deleted, so the two
		// saves differ by one entry.
		send("SAVE_CACHE", null, "a.dat");
		send("DELETE", one, null);
		assertFalse(new File(cache.getFilePath(one)).exists());
		send("SAVE_CACHE", null, "b.dat");
		assertEquals(Arrays.asList("SAVED", "STATUS_CHANGE READY", "DELETED", "SAVED"), events());
		send("LOAD_CACHE", null, "a.dat");
		assertEquals(Arrays.asList("LOADED"), events());
		assertTrue(cache.isCached(one) && cache.isCached(two));
		((AudioCacheBinder) cache.onBind(null)).getService().switchCache("b.dat");
		// switchCache only queues work; part.run() carries it out, and SAVED arriving before
		// LOADED shows a save happens before b.dat is loaded.
		part.run();
		assertEquals(Arrays.asList("SAVED", "LOADED"), events());
		assertFalse(cache.isCached(one));
		assertTrue(cache.isCached(two));
		// another app's broadcasts under the downloader's and the loader's names change nothing
		PackageInfo stranger = new PackageInfo();
		stranger.packageName = "org.example.other";
		stranger.applicationInfo = new ApplicationInfo();
		// Borrows this app's sourceDir so createPackageContext has a package to build the
		// stranger's context from.
		stranger.applicationInfo.sourceDir = part.app.getApplicationInfo().sourceDir;
		shadowOf(part.app.getPackageManager()).installPackage(stranger);
		Context other = part.app.createPackageContext(stranger.packageName, 0);
		other.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.FROM_URI", one).putExtra(P + "extra.TO_PATH", "/sdcard/other"));
		other.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.FILENAME", "").putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
		part.run();
		assertEquals(Arrays.asList(), events());
		assertFalse(cache.isCached(one));
		assertTrue(cache.isCached(two));
	}

	// the downloader refuses a text/html answer: ERROR, no file
	@Test
	public void htmlEndsInError() {
		String page = base + "/page.html";
		send("DOWNLOAD", page, null);
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE ERROR", "ERROR"), events());
		assertFalse(new File(cache.getFilePath(page)).exists());
	}

	// cancelDownload stops a running download: CANCELLED, no file
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String slow = base + "/slow.ogg";
		// The download is started by hand rather than through part.run(), which would call
		// onHandleIntent on this thread and block on /slow.ogg until the latch opens.
		assertTrue(cache.downloadAudio(slow, false, false));
		Intent download = shadowOf(part.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// onStartCommand queues the intent for the IntentService's own worker thread, leaving this
		// thread free to wait and cancel.
		downloader.onStartCommand(download, 0, 1);
		await(slow, CacheStatus.DOWNLOADING);
		cache.cancelDownload(slow);
		// The intent cancelDownload started goes to the same downloader, with start id 2.
		downloader.onStartCommand(shadowOf(part.app).getNextStartedService(), 0, 2);
		release.countDown();
		await(slow, CacheStatus.CANCELLED);
		String path = cache.getFilePath(slow);
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}

	private void await(String uri, CacheStatus status) throws InterruptedException {
		// Up to 500 polls 10 ms apart, about 5 seconds, idling the main looper each time so posted
		// broadcasts reach the cache.
		for (int i = 0; i < 500 && cache.getStatus(uri) != status; i++) {
			Thread.sleep(10);
			AndroidPart.idle();
		}
		assertEquals(status, cache.getStatus(uri));
	}

	// the map's parcel brings back every item with its fields
	@Test
	public void mapSurvivesAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://a/1.ogg", CacheStatus.DOWNLOADED);
		map.setFilePath("http://a/1.ogg", map.createFilePath("http://a/1.ogg"));
		map.setDownloaded("http://a/1.ogg", true);
		map.setProgress("http://a/1.ogg", 40);
		map.getItem("http://a/1.ogg").setPosition(1500);
		// The second item gets only a status, so its other fields must survive as defaults.
		map.setStatus("http://a/2.ogg", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds to the start; otherwise createFromParcel would read from the end of what was
		// written.
		parcel.setDataPosition(0);
		AudioCacheMap back = AudioCacheMap.CREATOR.createFromParcel(parcel);
		for (String uri : new String[] { "http://a/1.ogg", "http://a/2.ogg" }) {
			CacheItem a = map.getItem(uri), b = back.getItem(uri);
			assertEquals(Arrays.asList(a.getFilePath(), a.getTitle(), a.getStatus(), a.getProgress(), a.isDownloaded(), a.getPosition()),
					Arrays.asList(b.getFilePath(), b.getTitle(), b.getStatus(), b.getProgress(), b.isDownloaded(), b.getPosition()));
		}
		assertFalse(back.hasItem("http://a/3.ogg"));
	}
}
