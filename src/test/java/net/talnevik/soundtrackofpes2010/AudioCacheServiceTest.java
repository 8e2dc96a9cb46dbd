/*
 * Exercises AudioCacheService: downloads into its cache, re-downloads only with overwrite,
 * failures, deletes, saving and loading its state, and a bound client. Most tests call
 * onStartCommand directly through send(), with action and extra names built from PREFIX, then run
 * the host so the download or delete finishes before the asserts. The track is served by a WebHost
 * whose body a test can swap mid-test to tell a fresh download from a kept file.
 */
package net.talnevik.soundtrackofpes2010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action, extra and broadcast names all start with the app's package name followed by a dot.
	 */
	static final String PREFIX = "net.talnevik.soundtrackofpes2010.";

	private Host host;
	private WebHost web;
	private String track;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		web = new WebHost();
		// The track URL first serves "first"; later tests replace the body at the same path.
		track = web.serve("/track.mp3", "audio/mpeg", bytes("first"));
	}

	@After
	public void tearDown() {
		web.close();
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Sends {@code action} to the service with FROM_URI and OVERWRITE, and lets the host do the rest. */
	private void send(AudioCacheService service, String action, String fromUri, boolean overwrite) throws Exception {
		// Flags and start id are both 0; the service is called directly rather than started by the
		// system.
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
			.putExtra(PREFIX + "extra.FROM_URI", fromUri)
			.putExtra(PREFIX + "extra.OVERWRITE", overwrite), 0, 0);
		host.run();
	}

	private byte[] cached(String fromUri) throws Exception {
		// Reads the file at the path the cache reports, so the check covers both the path and the
		// bytes.
		return Files.readAllBytes(new File(host.cache.getPath(fromUri)).toPath());
	}

	@Test
	public void downloadsIntoTheCache() throws Exception {
		send(host.cache, "DOWNLOAD", track, false);

		assertArrayEquals(bytes("first"), cached(track));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getStatus(track));
		assertTrue(host.cache.isInCache(track));
		Intent downloaded = host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
		assertEquals(track, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(host.cache.getPath(track), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
		// The extra defaults to true here, so the assert passes only if the service sent AUTOPLAY
		// as false.
		assertFalse(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
		// One download of one track sends three status change broadcasts.
		assertEquals(3, host.broadcasts("AudioCache.broadcast.STATUS_CHANGE").size());
	}

	@Test
	public void downloadsACachedTrackAgainOnlyWhenToldToOverwrite() throws Exception {
		send(host.cache, "DOWNLOAD", track, false);
		// From now on the same URL serves "second", so cached bytes show whether a new download
		// took place.
		web.serve("/track.mp3", "audio/mpeg", bytes("second"));

		send(host.cache, "DOWNLOAD", track, false);
		assertEquals(1, host.broadcasts("ALREADY_IN_CACHE").size());
		// A download refused as already cached leaves the status at READY rather than DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, host.cache.getStatus(track));
		assertArrayEquals(bytes("first"), cached(track));

		send(host.cache, "DOWNLOAD", track, true);
		assertArrayEquals(bytes("second"), cached(track));
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		// An HTML page counts as a failed download, as does the 404 for a path that is not served.
		String page = web.serve("/page.html", "text/html; charset=utf-8", bytes("<html></html>"));
		String missing = web.url("/missing.mp3");
		for (String fromUri : new String[] { page, missing }) {
			send(host.cache, "DOWNLOAD", fromUri, false);
			assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus(fromUri));
			assertFalse(new File(host.cache.getPath(fromUri)).exists());
		}
		List<Intent> errors = host.broadcasts("AudioCache.broadcast.ERROR");
		assertEquals(2, errors.size());
		// Index 1 is the missing track, since the loop sends the page first.
		assertEquals(missing, errors.get(1).getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(errors.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With external storage removed, download() returns false and starts no service.
		assertFalse(host.cache.download(track, false, false));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		send(host.cache, "DOWNLOAD", track, false);
		String path = host.cache.getPath(track);

		send(host.cache, "DELETE", track, false);
		assertFalse(new File(path).exists());
		assertEquals(1, host.broadcasts("DELETED").size());
		// After a delete the track's status goes back to READY and it is no longer in the cache.
		assertEquals(CacheItem.CacheState.READY, host.cache.getStatus(track));
		assertFalse(host.cache.isInCache(track));

		// Deleting a URI the cache never knew returns false and adds no item for it.
		assertFalse(host.cache.deleteItem(web.url("/unknown.mp3")));
		assertFalse(host.cache.hasItem(web.url("/unknown.mp3")));

		// A delete that finishes after the service is destroyed is still reported.
		send(host.cache, "DOWNLOAD", track, false);
		assertTrue(host.cache.deleteItem(track));
		host.cache.onDestroy();
		// Idling the main looper delivers the delete's broadcast even though onDestroy already
		// ran.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, host.broadcasts("DELETED").size());
	}

	@Test
	public void savesAndLoadsTheCache() throws Exception {
		send(host.cache, "DOWNLOAD", track, false);
		// SAVE_CACHE needs no track, so the URI is null.
		send(host.cache, "SAVE_CACHE", null, false);
		assertEquals(1, host.broadcasts("AudioCache.broadcast.SAVED").size());

		// A second, new service proves the state came from the saved file and not from memory.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		send(next, "LOAD_CACHE", null, false);
		assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());
		assertEquals(host.cache.getPath(track), next.getPath(track));
		assertEquals(CacheItem.CacheState.DOWNLOADED, next.getStatus(track));
		assertTrue(next.isInCache(track));

		// A load asked for during a save starts only when the save is done.
		next.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 0);
		next.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 0);
		// Only one service was started, the saver; the LOAD waits instead of starting its own.
		Intent save = shadowOf(host.app).getNextStartedService();
		assertNull(shadowOf(host.app).peekNextStartedService());
		// Running the saver's intent to its end is what lets the waiting load go ahead.
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent().destroy();
		host.run();
		assertEquals(2, host.broadcasts("AudioCache.broadcast.LOADED").size());
	}

	@Test
	public void aBoundClientGetsTheServiceAndItsStatusChanges() throws Exception {
		List<AudioCacheService> bound = new ArrayList<AudioCacheService>();
		// BIND_AUTO_CREATE creates the service if needed; the binder it hands back gives the
		// service itself through getService().
		host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.run();
		AudioCacheService service = bound.get(0);
		List<CacheItem.CacheState> heard = new ArrayList<CacheItem.CacheState>();
		service.setListener((fromUri, status) -> heard.add(status));

		// A call on the bound service, not an intent, so the listener is the only thing checked
		// besides the cache's state.
		service.download(track, false, false);
		host.run();
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(track));
		assertTrue(service.isInCache(track));
		assertTrue(new File(service.getPath(track)).exists());
		// The listener hears each state of one download in order: queued, downloading, downloaded.
		assertEquals(List.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), heard);
	}
}
