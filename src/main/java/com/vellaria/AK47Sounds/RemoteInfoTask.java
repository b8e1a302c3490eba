package com.vellaria.AK47Sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from the 7.html page of its SHOUTcast server
 */
public class RemoteInfoTask extends PlayerTask<String, TrackMetadata> {

	private static final int TIMEOUT_MILLIS = 10000;
	// the page is a few hundred bytes; the cap stops a server that sends the stream instead
	private static final int MAX_PAGE_BYTES = 8192;

	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(urls[0]);
			// 7.html lies at the server root, whatever path the stream has
			URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast answers anything but a browser with the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while (!isCancelled() && (page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
				page.write(buffer, 0, count);
			}
			in.close();
			return parse(page.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata) {
		callback.onTrackInfo(trackMetadata);
	}

	/**
	 * Reads the values of a 7.html page, whose body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,
	 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
	 * @return The metadata, or null when the page doesn't hold those values
	 */
	static TrackMetadata parse(String html) {
		if (html == null) {
			return null;
		}
		int start = html.indexOf("<body>");
		int end = html.lastIndexOf("</body>");
		if ((start < 0) || (end < start)) {
			return null;
		}
		// the song title comes last and may itself hold commas
		String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
