/*
 * Checks Audio227070_PlaylistManager's save, load, expand and cancel work, each run as one intent
 * through a freshly built IntentService. setUp sets a one-track current playlist, which saves
 * write to playlist.dat and loads replace; tests set it to null to force error paths or to prove a
 * playlist came from the file. handle() runs the intent synchronously, then returns the last
 * broadcast, whose action and PLAYLIST_STATUS extra carry the outcome.
 */
package net.talnevik.soundtrackofpes2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every request names this file unless a test overrides the extra.
	 */
	static final String FILE = "playlist.dat";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("soundtrack", "res");
		builder.title = "Soundtrack";
		// The one track is "A", described "First", of type "file".
		Audio227070_PlaylistManager.setCurrentPlaylist(builder
			.addTracks(new String[] { "https://media.example.org/a.mp3" }, new String[] { "A" },
				new String[] { "First" }, new String[] { "file" })
			.build());
	}

	static Intent request(String action) {
		return new Intent(action).putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME, FILE);
	}

	/** Runs {@code intent} through a new manager; returns the broadcast it sends last. */
	private Intent handle(Intent intent) {
		// create() and handleIntent() run the work on the test thread, so it is done when this
		// returns.
		Robolectric.buildIntentService(Audio227070_PlaylistManager.class, intent).create().handleIntent();
		return lastBroadcast();
	}

	private Intent lastBroadcast() {
		// Idling the main looper lets broadcasts posted there be sent before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(Audio227070_PlaylistManager.extra_PLAYLIST_STATUS);
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : playlist.tracks) {
			// Joins title, description, type and URI, so one list compare checks all four per
			// track.
			titles.add(track.title + "|" + track.description + "|" + track.trackType + "|" + track.uri);
		}
		return titles;
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		Playlist saved = Audio227070_PlaylistManager.getCurrentPlaylist();
		Intent broadcast = handle(request(Audio227070_PlaylistManager.action_SAVE));
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_SAVED, broadcast.getAction());
		assertEquals(FILE, broadcast.getStringExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		Playlist loaded = new Playlist(file, app);
		// Id, resource loader id and title are joined so one compare checks all three.
		assertEquals(saved.id + saved.resourceLoaderId + saved.title, loaded.id + loaded.resourceLoaderId + loaded.title);
		assertEquals(titles(saved), titles(loaded));

		// An empty file name makes the save fail with ERROR_SAVING.
		assertEquals("ERROR_SAVING", status(handle(request(Audio227070_PlaylistManager.action_SAVE)
			.putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME, ""))));
		Audio227070_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist there is nothing to save, which also gives ERROR_SAVING.
		assertEquals("ERROR_SAVING", status(handle(request(Audio227070_PlaylistManager.action_SAVE))));
	}

	@Test
	public void loadsAFreshPlaylistFile() throws Exception {
		Intent broadcast = handle(request(Audio227070_PlaylistManager.action_LOAD));
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED, broadcast.getAction());
		// Before any save the file does not exist, so the load reports NOT_FOUND.
		assertEquals("NOT_FOUND", status(broadcast));

		Playlist saved = Audio227070_PlaylistManager.getCurrentPlaylist();
		handle(request(Audio227070_PlaylistManager.action_SAVE));
		// Clearing the current playlist means the one checked below must come from the file.
		Audio227070_PlaylistManager.setCurrentPlaylist(null);
		broadcast = handle(request(Audio227070_PlaylistManager.action_LOAD));
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_LOADED, broadcast.getAction());
		assertEquals(titles(saved), titles(Audio227070_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audio227070_PlaylistManager.loadStatus(app));

		// After sleeping 20 ms the file is older than the 10 ms max age sent next, so the load
		// reports STALE instead of loading.
		Thread.sleep(20);
		broadcast = handle(request(Audio227070_PlaylistManager.action_LOAD)
			.putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_MAX_AGE, 10L));
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED, broadcast.getAction());
		assertEquals("STALE", status(broadcast));

		assertEquals("ERROR_LOADING", status(handle(request(Audio227070_PlaylistManager.action_LOAD)
			.putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME, ""))));
	}

	@Test
	public void expandsThePlaylistFromTheAppsArrays() throws Exception {
		// The four extras are array resource ids, not the arrays themselves; SAVE_EXPANDED makes
		// the expand finish with a save.
		Intent expand = request(Audio227070_PlaylistManager.action_EXPAND)
			.putExtra(Audio227070_PlaylistManager.extra_RES_FILES, R.array.track_files)
			.putExtra(Audio227070_PlaylistManager.extra_RES_TITLES, R.array.track_titles)
			.putExtra(Audio227070_PlaylistManager.extra_RES_DESCRIPTIONS, R.array.track_descriptions)
			.putExtra(Audio227070_PlaylistManager.extra_RES_TRACK_TYPES, R.array.track_types)
			.putExtra(Audio227070_PlaylistManager.extra_SAVE_EXPANDED, true);
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_SAVED, handle(expand).getAction());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The save's broadcast is last, so EXPANDED is the one just before it.
		Intent expanded = sent.get(sent.size() - 2);
		assertEquals(Audio227070_PlaylistManager.broadcast_PLAYLIST_EXPANDED, expanded.getAction());
		assertEquals("soundtrack", expanded.getStringExtra(Audio227070_PlaylistManager.extra_PLAYLIST_ID));
		List<String> expected = new ArrayList<String>();
		String[] files = app.getResources().getStringArray(R.array.track_files);
		// Builds track i from entry i of each array, in the same title|description|type|file form
		// as titles().
		for (int i = 0; i < files.length; i++) {
			expected.add(app.getResources().getStringArray(R.array.track_titles)[i] + "|"
				+ app.getResources().getStringArray(R.array.track_descriptions)[i] + "|"
				+ app.getResources().getStringArray(R.array.track_types)[i] + "|" + files[i]);
		}
		assertEquals(expected, titles(Audio227070_PlaylistManager.getCurrentPlaylist()));

		Audio227070_PlaylistManager.setCurrentPlaylist(null);
		// Expanding needs a current playlist; with none it ends in ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", status(handle(expand)));
	}

	@Test
	public void cancelledWorkEndsCancelled() throws Exception {
		// A saved file gives the load something to read, so cancelling is what stops it.
		handle(request(Audio227070_PlaylistManager.action_SAVE));
		for (String action : new String[] { Audio227070_PlaylistManager.action_LOAD, Audio227070_PlaylistManager.action_EXPAND }) {
			IntentServiceController<Audio227070_PlaylistManager> manager =
				Robolectric.buildIntentService(Audio227070_PlaylistManager.class, request(action)).create();
			// CANCEL reaches the service through onStartCommand before handleIntent runs the
			// queued request, so the request ends cancelled.
			manager.get().onStartCommand(new Intent(Audio227070_PlaylistManager.action_CANCEL), 0, 1);
			manager.handleIntent();
			Intent broadcast = lastBroadcast();
			assertTrue(broadcast.getAction().endsWith(".broadcast.ERROR"));
			assertEquals(action.endsWith("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", status(broadcast));
			// A cancelled request leaves no loading or saving status behind.
			assertFalse(Audio227070_PlaylistManager.isLoading(app) || Audio227070_PlaylistManager.isSaving(app));
		}

		// Writing the STATUS preference directly shows EXPANDING counts as loading, expanding and
		// saving at once.
		app.getSharedPreferences("net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager", 0).edit()
			.putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio227070_PlaylistManager.isLoading(app) && Audio227070_PlaylistManager.isExpanding(app)
			&& Audio227070_PlaylistManager.isSaving(app));
		app.getSharedPreferences("net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager", 0).edit()
			.putString("STATUS", "SAVING").commit();
		// SAVING counts only as saving.
		assertTrue(Audio227070_PlaylistManager.isSaving(app));
		assertFalse(Audio227070_PlaylistManager.isLoading(app) || Audio227070_PlaylistManager.isExpanding(app));
	}
}
