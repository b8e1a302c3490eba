/*
 * Downloads one uri to a file path for each queued intent, on the IntentService worker thread, and
 * broadcasts each step. onStartCommand runs on the main thread before the intent is queued, so a
 * CANCEL marks its uri in the static cancelled set at once, and the copy loop checks that set
 * between reads. The data goes to toPath plus ".part" and is renamed to toPath only after the
 * whole body has been read. Each outcome is broadcast with the event name appended to the action.
 */
package com.vellaria.AK47Sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a uri to a file, one intent at a time, and broadcasts how it goes. Never overwrites
 * an existing file. The CANCEL action stops the running download of its uri.
 */
public class FileDownloader extends IntentService {

	/**
	 * A cancel intent must carry the same FROM_URI extra as the download it stops, since uris are
	 * the only key.
	 */
	static final String ACTION_CANCEL = "com.vellaria.AK47Sounds.FileDownloader.action.CANCEL";

	// Uris whose download is to stop; set as the cancel arrives, cleared when its turn comes
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The running download must see the cancel now, not after it has finished
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel with no uri marks nothing, but it is still queued below like any other
			// intent.
			String uri = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
			if (uri != null) {
				cancelled.add(uri);
			}
		}
		// Passing the cancel on queues it, so it also reaches onHandleIntent after the running
		// download, where its mark is cleared.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The download that the cancel was meant for is over
			cancelled.remove(uri);
			return;
		}
		String toPath = intent.getStringExtra("com.vellaria.AK47Sounds.extra.TO_PATH");
		String accept = intent.getStringExtra("com.vellaria.AK47Sounds.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", false);
		ArrayList<String> unacceptable = intent
				.getStringArrayListExtra("com.vellaria.AK47Sounds.extra.UNACCEPTABLE_MIME_TYPES");

		File file = new File(toPath);
		// The check runs before any broadcast, so an existing file yields ERROR without a
		// DOWNLOADING event.
		if (file.exists()) {
			broadcast("ERROR", uri, toPath, autoplay, "File already exists: " + toPath);
			return;
		}
		broadcast("DOWNLOADING", uri, toPath, autoplay, null);

		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Sending the request happens here; a network failure throws IOException and ends in
			// the ERROR branch of the catch.
			int code = connection.getResponseCode();
			// Only 2xx codes go on; for example, 404 gives ERROR before any part file is created.
			if (code < 200 || code > 299) {
				broadcast("ERROR", uri, toPath, autoplay, "HTTP " + code + " for " + uri);
				return;
			}
			// The MIME type without its parameters
			String type = connection.getContentType();
			if (type != null) {
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". The list is compared
				// exactly, so its entries must be lower case and have no parameters to match. With
				// no content type, the check is skipped.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable != null && unacceptable.contains(type)) {
					broadcast("ERROR", uri, toPath, autoplay, "Unacceptable content type " + type
							+ " for " + uri);
					return;
				}
			}

			// Tells a cancel apart from the normal end of the stream once the loop exits.
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The mark is checked after each read and before the write, so a cancel is seen
				// within one buffer of at most 8192 bytes.
				while ((count = in.read(buffer)) != -1) {
					if (cancelled.contains(uri)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				// The output is closed before the rename below, so the part file is complete when
				// it is moved.
				out.close();
				in.close();
			}

			// Cancelled: the part file is deleted. Renamed: DOWNLOADED. Rename failed: the part
			// file is deleted and ERROR is sent.
			if (stopped) {
				partFile.delete();
				broadcast("CANCELLED", uri, toPath, autoplay, null);
			} else if (partFile.renameTo(file)) {
				broadcast("DOWNLOADED", uri, toPath, autoplay, null);
			} else {
				partFile.delete();
				broadcast("ERROR", uri, toPath, autoplay, "Could not save " + toPath);
			}
		} catch (IOException e) {
			// An IOException while connecting, reading or writing deletes any part file. The uri's
			// cancel mark stays until its cancel intent is handled.
			partFile.delete();
			broadcast("ERROR", uri, toPath, autoplay, "Download of " + uri + " failed: " + e);
		} finally {
			// Runs on every path, including the early returns after an HTTP or content type error.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Events are DOWNLOADING, DOWNLOADED, CANCELLED and ERROR. Each one echoes the uri, path and
	 * autoplay flag so receivers can match it to its request. The error message is added only when
	 * one is given.
	 */
	private void broadcast(String event, String uri, String toPath, boolean autoplay,
			String errorMessage) {
		Intent broadcast = new Intent("com.vellaria.AK47Sounds.FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
		broadcast.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", toPath);
		broadcast.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", autoplay);
		if (errorMessage != null) {
			broadcast.putExtra("com.vellaria.AK47Sounds.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(broadcast);
	}
}
