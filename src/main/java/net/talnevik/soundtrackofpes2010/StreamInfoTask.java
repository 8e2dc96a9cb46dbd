package net.talnevik.soundtrackofpes2010;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (/7.html) of a stream's server off the UI thread.
 */
final class StreamInfoTask extends AsyncTask<String, Void, ShoutcastMetadata> {

	/**
	 * Gets the page with a code (the HTTP status, -1 for a page without a status line, -3 for an
	 * HTTP error), then on the UI thread the metadata, or null when there is none.
	 */
	interface Listener {
		void onResponse(String html, int response);
		void onMetadata(ShoutcastMetadata data);
	}

	/** Current listeners, stream status, peak, maximum and unique listeners, bitrate, song title. */
	private static final Pattern STATUS_LINE = Pattern.compile(
		"<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final Listener listener;

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		Uri stream = Uri.parse(uris[0]);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
				stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try {
				// SHOUTcast serves its status page only to browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				int response = connection.getResponseCode();
				// The error stream can be null, and then the read loop starts at -1 and reads
				// nothing.
				InputStream in = response < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream html = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int count = in != null ? in.read(buffer) : -1; count >= 0; count = in.read(buffer)) {
					html.write(buffer, 0, count);
				}
				String page = html.toString("UTF-8");
				Matcher status = STATUS_LINE.matcher(page);
				// An error page is never parsed.
				boolean found = response < 400 && status.find();
				// This is called on the background thread, unlike onMetadata.
				listener.onResponse(page, response >= 400 ? -3 : found ? response : -1);
				return found ? new ShoutcastMetadata(Integer.parseInt(status.group(1)),
					Integer.parseInt(status.group(6)), status.group(7)) : null;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// On failure onResponse is never called, and only onMetadata gets null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata data) {
		// This runs on the UI thread.
		listener.onMetadata(data);
	}
}
