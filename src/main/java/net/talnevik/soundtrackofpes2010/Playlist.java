package net.talnevik.soundtrackofpes2010;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks; built from resource arrays by PlaylistBuilder and stored in a file by
 * PlaylistFile.
 */
final class Playlist {

	final String id;
	final String resourceLoaderId;
	final String title;
	final String author;
	final String description;
	final String metadata;
	final List<AudioItem> tracks;

	/**
	 * The playlist that a loaded file holds.
	 */
	Playlist(PlaylistFile file, Context context) {
		// load must have succeeded first. Before that the builder is null.
		this(file.builder);
	}

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		resourceLoaderId = builder.resourceLoaderId;
		title = builder.title;
		author = builder.author;
		description = builder.description;
		metadata = builder.metadata;
		// The copy keeps later changes to the builder out of this playlist.
		tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.tracks));
	}

	/**
	 * Builds a playlist track by track; it can be cancelled from another thread.
	 */
	static final class PlaylistBuilder {

		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;
		final String id;
		final String resourceLoaderId;
		String title = "";
		String author = "";
		String description = "";
		String metadata = "";
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistBuilder(String id, String resourceLoaderId) {
			this.id = id;
			this.resourceLoaderId = resourceLoaderId;
		}

		/**
		 * Adds one track for each file, with the title, description and track type at its index.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Once cancelled, a builder stays cancelled.
			if (!isCancelled()) {
				state = State.RUNNING;
			}
			// The arrays are index-aligned. Each must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns null when the builder was cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.FINISHED;
			return new Playlist(this);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * A playlist as it is stored in one of the app's files, with the time it was written.
	 */
	static final class PlaylistFile {

		enum State { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a load between tracks.
		 */
		volatile State state = State.LOADING;
		long timestamp;
		private final Playlist playlist;
		private PlaylistBuilder builder;

		PlaylistFile() {
			this.playlist = null;
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the app's file {@code filename}; throws FileNotFoundException when there is none.
		 * A load cancelled from another thread stops between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			// The layout matches write: a long timestamp, six strings, an int count, then four
			// strings per track.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				timestamp = in.readLong();
				builder = new PlaylistBuilder(in.readUTF(), in.readUTF());
				builder.title = in.readUTF();
				builder.author = in.readUTF();
				builder.description = in.readUTF();
				builder.metadata = in.readUTF();
				// A cancelled load keeps the tracks read so far, and the state stays CANCELLED.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					builder.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = State.LOADED;
				}
			} catch (IOException e) {
				// A truncated file ends in EOFException, which also lands here.
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist with the time of writing as its timestamp.
		 */
		void write(DataOutputStream out) throws IOException {
			// writeUTF takes no null and at most 65535 encoded bytes per string, and throws
			// otherwise.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			// Only the PlaylistFile(Playlist) constructor sets a playlist. After the other one,
			// this throws NullPointerException.
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.resourceLoaderId);
			out.writeUTF(playlist.title);
			out.writeUTF(playlist.author);
			out.writeUTF(playlist.description);
			out.writeUTF(playlist.metadata);
			out.writeInt(playlist.tracks.size());
			for (AudioItem track : playlist.tracks) {
				out.writeUTF(track.uri);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.trackType);
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
