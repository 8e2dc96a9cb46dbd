package net.talnevik.soundtrackofpes2010;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag at the end of an audio file off the UI thread and hands its artist, album
 * and year to a callback.
 */
final class TrackDataTask extends AsyncTask<String, Void, TrackData> {

	final TrackDataCallback callback;

	TrackDataTask(TrackDataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackData doInBackground(String... paths) {
		// The tag is the last 128 bytes: "TAG", title 30, artist 30, album 30, year 4, ...
		byte[] tag = new byte[128];
		try {
			// Only paths[0] is read; any further paths are ignored.
			RandomAccessFile file = new RandomAccessFile(paths[0], "r");
			try {
				// A file under 128 bytes can't hold a tag, so there is nothing to read.
				if (file.length() < tag.length) {
					return null;
				}
				file.seek(file.length() - tag.length);
				file.readFully(tag);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
		// Offsets: "TAG" 0-2, title 3-32 (not used), artist 33-62, album 63-92, year 93-96.
		if (!"TAG".equals(field(tag, 0, 3))) {
			return null;
		}
		return new TrackData(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
	}

	/** A text field of the tag, without the zeros and spaces that pad it. */
	private static String field(byte[] tag, int offset, int length) {
		// ISO-8859-1 maps each byte to one char, so a field keeps its 30 or 4 chars. Zeros become
		// spaces so trim() strips both kinds of padding.
		return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
	}

	@Override
	protected void onPostExecute(TrackData trackdata) {
		// Runs on the UI thread, so the callback may touch views.
		callback.onTrackData(trackdata);
	}
}
