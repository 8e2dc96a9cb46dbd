/*
 * Drives the Audio227070 screen under Robolectric, with Host supplying the app, the audio cache
 * and the record of broadcasts. start(), tap() and menu() each end with host.run(), so the work a
 * screen action sets going is done before the asserts. startWith() writes a playlist file under
 * the screen's own file name first, so the screen opens that playlist rather than the app's
 * built-in one. Tracks and status pages come from a WebHost on the loopback address, closed after
 * each test.
 */
package net.talnevik.soundtrackofpes2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio227070Test {

	private Host host;
	private WebHost web;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		web = new WebHost();
	}

	@After
	public void tearDown() {
		// Stops the server so each test's port is given back.
		web.close();
	}

	private ActivityController<Audio227070> start() throws Exception {
		ActivityController<Audio227070> screen = Robolectric.buildActivity(Audio227070.class).setup();
		host.run();
		return screen;
	}

	/** Starts the screen with a saved playlist file of tracks "Track 0", "Track 1", ... */
	private Audio227070 startWith(String[] uris, String type) throws Exception {
		// The three arrays match uris in length and order, so track i gets title "Track i",
		// description "About track i" and the shared type.
		String[] titles = new String[uris.length], descriptions = new String[uris.length], types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Track " + i;
			descriptions[i] = "About track " + i;
			types[i] = type;
		}
		// Mode 0 opens the app's private file, the same one the screen reads at start.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio227070.PLAYLIST_FILENAME, 0))) {
			new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("test", "res")
				.addTracks(uris, titles, descriptions, types).build()).write(out);
		}
		return start().get();
	}

	private static List<String> shown(Audio227070 screen) {
		ListView tracks = screen.findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tracks.getCount(); i++) {
			// The list's items are the track titles as strings, which is what the cast relies on.
			titles.add((String) tracks.getItemAtPosition(i));
		}
		return titles;
	}

	private void tap(Audio227070 screen, int position) throws Exception {
		shadowOf((ListView) screen.findViewById(R.id.tracks)).performItemClick(position);
		host.run();
	}

	/** Long-presses a track and picks {@code item} of its menu: 0 Download, 1 Delete. */
	private void menu(Audio227070 screen, int position, int item) throws Exception {
		((ListView) screen.findViewById(R.id.tracks)).getChildAt(position).performLongClick();
		// The long press opens a menu dialog; clicking its item by index picks Download or Delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.run();
	}

	private static String trackInfo(AlertDialog dialog) {
		// The dialog must still be showing, so a dismissed track info fails here instead of
		// returning stale text.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void firstStartListsTheAppsTracksAndTheNextLoadsThemFromItsFile() throws Exception {
		ActivityController<Audio227070> first = start();
		List<String> tracks = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
		assertEquals(tracks, shown(first.get()));
		assertEquals(host.app.getString(R.string.playlist_title),
			((TextView) first.get().findViewById(R.id.playlist_title)).getText().toString());
		// Destroying the first screen and running the host lets its playlist be written before the
		// next start.
		first.destroy();
		host.run();

		Audio227070 next = start().get();
		assertEquals(tracks, shown(next));
		// One LOADED and one EXPANDED across both starts: the first start built the playlist from
		// the app's arrays and the second read it from the file.
		assertEquals(1, host.broadcasts(Audio227070_PlaylistManager.broadcast_PLAYLIST_LOADED).size());
		assertEquals(1, host.broadcasts(Audio227070_PlaylistManager.broadcast_PLAYLIST_EXPANDED).size());
	}

	@Test
	public void trackInfoOfATrackNotInTheCache() throws Exception {
		Audio227070 screen = start().get();
		TextView title = screen.findViewById(R.id.playlist_title);
		tap(screen, 0);
		assertEquals("Opening theme: Played on the title screen.", trackInfo(ShadowAlertDialog.getLatestAlertDialog()));
		// The title is not selected while the track info shows and is selected again once the
		// dialog is dismissed and the host has run.
		assertFalse(title.isSelected());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		host.run();
		assertTrue(title.isSelected());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void downloadedTracksShowTheirTagsAndCanBeDeleted() throws Exception {
		// The tag is 3 + 30 + 30 + 30 + 4 + 31 = 128 bytes; copied at 72 into 200 bytes, it ends
		// exactly at the file's end, where TrackDataTask looks.
		byte[] tagged = new byte[200];
		byte[] tag = String.format("TAG%-30s%-30s%-30s%-4s%-31s", "Title", "Artist", "Album", "1999", "")
			.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, tagged, 72, tag.length);
		// The second file is all zeros, so it has no "TAG" and gives no tag data.
		String[] uris = { web.serve("/tagged.mp3", "audio/mpeg", tagged), web.serve("/plain.mp3", "audio/mpeg", new byte[200]) };
		Audio227070 screen = startWith(uris, "file");

		tap(screen, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Before the download only the description shows, since the file is not in the cache yet.
		assertEquals("Track 0: About track 0", trackInfo(dialog));
		// Downloaded while its track info shows: the track info is fetched again.
		menu(screen, 0, 0);
		// Artist, album and year come before the description; the tag's title is not shown.
		assertEquals("Track 0: Artist\nAlbum\n1999\nAbout track 0", trackInfo(dialog));
		dialog.dismiss();

		menu(screen, 1, 0);
		tap(screen, 1);
		// Track 1 is downloaded but has no tag, so its info is the description alone.
		assertEquals("Track 1: About track 1", trackInfo(dialog));

		menu(screen, 0, 1);
		assertFalse(host.cache.isInCache(uris[0]));
		assertTrue(host.cache.isInCache(uris[1]));
	}

	@Test
	public void trackInfoOfAStreamShowsItsShoutcastStatus() throws Exception {
		// The status line is split on commas: "12" is field 0, "128" field 5 and "Some Song" field
		// 6, and these three fill the shoutcast_info string.
		web.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Some Song</body></html>".getBytes(StandardCharsets.UTF_8));
		// A second server that serves nothing, so its status page answers 404.
		try (WebHost down = new WebHost()) {
			Audio227070 screen = startWith(new String[] { web.url("/"), down.url("/") }, "stream");

			tap(screen, 0);
			assertEquals("Track 0: " + host.app.getString(R.string.shoutcast_info, "Some Song", 128, 12) + "\nAbout track 0",
				trackInfo(ShadowAlertDialog.getLatestAlertDialog()));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			String noStatus = "<html><body>Server is down</body></html>";
			web.serve("/7.html", "text/html", noStatus.getBytes(StandardCharsets.UTF_8));
			tap(screen, 0);
			assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// A page without the comma list gives a toast and is kept in lastBadHtml as received.
			assertEquals(noStatus, screen.lastBadHtml);

			tap(screen, 1);
			assertTrue(screen.lastBadHtml.contains("404"));
			// Two toasts: one for the page without a status line, one for the 404.
			assertEquals(2, ShadowToast.shownToastCount());
		}
	}
}
