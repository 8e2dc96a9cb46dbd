/*
 * Drives the main screen: it asks the playlist manager service to load the playlist, fills the
 * list from the broadcast that answers, and binds to the cache service for the download, delete
 * and track-info actions. A NOT_LOADED reply builds an empty playlist from resources and asks the
 * manager to expand and save it, and the EXPANDED broadcast that follows fills the list. Tapping a
 * track opens progress dialog 3 while its info is fetched. showTrackInfo then sets the trackInfo
 * fields and shows dialog 2, which reads them each time it is shown. While dialog 2 is up, a cache
 * listener fetches the info again once the shown track finishes downloading.
 */
package net.talnevik.soundtrackofpes2010;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen: the playlist under its header, the track info of a tapped track, and a menu to
 * download or delete a track in the audio cache.
 */
public class Audio227070 extends Activity {

	/**
	 * Name of the app file the playlist manager is asked to load from, and to save the expanded
	 * playlist to.
	 */
	static final String PLAYLIST_FILENAME = "playlist.dat";

	/**
	 * Fields read by dialog 2: the title becomes the dialog title, and trackInfoText joins the
	 * others.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	String lastBadHtml;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed; it gates the cache listener's refetch.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Track whose info was last requested; the cache listener compares its URI with the downloaded
	 * item.
	 */
	private AudioItem trackInfoItem;
	/**
	 * Null until the binding connects and after it drops, so each use below checks for null first.
	 */
	private AudioCacheService cacheService;
	private TextView titleView;
	private ArrayAdapter<String> tracksAdapter;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the cache service's binder to be a ServiceBinder of
			// AudioCacheService.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED starts a rebuild; any other action the filter lets through (LOADED or
			// EXPANDED) means the manager now holds a playlist to show.
			if (Audio227070_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No fresh playlist file: build the playlist from the resource arrays and save it.
				Playlist.PlaylistBuilder start = new Playlist.PlaylistBuilder("soundtrack", "res");
				start.title = getString(R.string.playlist_title);
				// The playlist starts with no tracks; the EXPAND request below asks the manager to
				// fill it from the four resource arrays, matched by index, and to save it.
				Audio227070_PlaylistManager.setCurrentPlaylist(start.build());
				startService(new Intent(Audio227070.this, Audio227070_PlaylistManager.class)
					.setAction(Audio227070_PlaylistManager.action_EXPAND)
					.putExtra(Audio227070_PlaylistManager.extra_RES_FILES, R.array.track_files)
					.putExtra(Audio227070_PlaylistManager.extra_RES_TITLES, R.array.track_titles)
					.putExtra(Audio227070_PlaylistManager.extra_RES_DESCRIPTIONS, R.array.track_descriptions)
					.putExtra(Audio227070_PlaylistManager.extra_RES_TRACK_TYPES, R.array.track_types)
					.putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME, PLAYLIST_FILENAME)
					.putExtra(Audio227070_PlaylistManager.extra_SAVE_EXPANDED, true));
			}
			else {
				playlist = Audio227070_PlaylistManager.getCurrentPlaylist();
				titleView.setText(playlist.title);
				// Cleared first so a later broadcast, such as EXPANDED, does not add the titles
				// twice.
				tracksAdapter.clear();
				for (AudioItem track : playlist.tracks) {
					// Row i shows track i, which onItemClick and onContextItemSelected rely on
					// when they index playlist.tracks by position.
					tracksAdapter.add(track.title);
				}
			}
		}
	};

	/** Fetches the track info again when the shown track has finished downloading. */
	private final CacheStore.Listener trackInfoListener = new CacheStore.Listener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			// Only the track in the open info dialog triggers a refetch, and only when it reaches
			// DOWNLOADED, so its newly cached file can be read.
			if (showingTrackInfo && status == CacheItem.CacheState.DOWNLOADED && fromUri.equals(trackInfoItem.uri)) {
				fetchTrackInfo(trackInfoItem);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		titleView = (TextView) findViewById(R.id.playlist_title);
		// stopMarqueeAnimations clears this selection, and dismissing dialog 2 sets it again.
		titleView.setSelected(true);
		// Holds titles only; the tracks themselves stay in playlist.tracks.
		tracksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView tracks = (ListView) findViewById(R.id.tracks);
		tracks.setAdapter(tracksAdapter);
		tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// playlist is set by the receiver in the same step that fills the adapter, so a
				// row can be tapped only after it is set.
				fetchTrackInfo(playlist.tracks.get(position));
			}
		});
		// Each row gets the download and delete items added in onCreateContextMenu.
		registerForContextMenu(tracks);

		IntentFilter filter = new IntentFilter(Audio227070_PlaylistManager.broadcast_PLAYLIST_LOADED);
		filter.addAction(Audio227070_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio227070_PlaylistManager.broadcast_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 a receiver for non-system broadcasts must state whether it is exported;
		// NOT_EXPORTED limits it to this app's broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(playlistReceiver, filter);
		}

		// The binding delivers cacheService asynchronously, so it may still be null when the first
		// broadcasts or taps arrive.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(new Intent(this, AudioCacheService.class)
			.setAction("net.talnevik.soundtrackofpes2010.AudioCache.action.LOAD_CACHE"));
		// Started after the receiver is registered so the reply broadcast is not missed.
		startService(new Intent(this, Audio227070_PlaylistManager.class)
			.setAction(Audio227070_PlaylistManager.action_LOAD)
			.putExtra(Audio227070_PlaylistManager.extra_PLAYLIST_FILENAME, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playlistReceiver);
		// A started request keeps the service running past the unbind below, so the save is not
		// cut short by unbinding.
		startService(new Intent(this, AudioCacheService.class)
			.setAction("net.talnevik.soundtrackofpes2010.AudioCache.action.SAVE_CACHE"));
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The string resource ids double as the menu item ids, which onContextItemSelected
		// compares with R.string.download.
		menu.add(0, R.string.download, 0, R.string.download);
		menu.add(0, R.string.delete, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu position is the list position, which indexes playlist.tracks.
		AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		if (cacheService == null) {
			return false;
		}
		if (menuItem.getItemId() == R.string.download) {
			return cacheService.download(item.uri, false, false);
		}
		// Any item other than download is handled as delete.
		return cacheService.deleteItem(item.uri);
	}

	/**
	 * Shows dialog 3 while the track info of {@code item} is fetched: a stream's SHOUTcast status,
	 * the tag of a cached file, or else only its title and description.
	 */
	void fetchTrackInfo(AudioItem item) {
		// Set before any task starts, so the cache listener and a later refetch refer to this
		// track.
		trackInfoItem = item;
		showDialog(3);
		// Streams query their server's status page. Files whose cache entry is saved and whose
		// file still exists have their tags read. Anything else shows only its title and
		// description.
		if ("stream".equals(item.trackType)) {
			new StreamInfoTask(new Audio227070StreamInfoListener(this, item)).execute(item.uri);
		}
		else if (cacheService != null && cacheService.isInCache(item.uri) && new File(cacheService.getPath(item.uri)).exists()) {
			new TrackDataTask(new Audio227070TrackInfoCallback(this, item)).execute(cacheService.getPath(item.uri));
		}
		else {
			runOnUiThread(new Audio227070ShowTrackInfoTask(this, item));
		}
	}

	/**
	 * Shows a stream's track info on the UI thread, where StreamInfoTask hands it; without
	 * metadata, tells that it could not be fetched.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata data) {
		// With no metadata the failure message is shown instead, and dialog 3 is not removed here.
		if (data == null) {
			runOnUiThread(new Audio227070TrackInfoFailure(this));
			return;
		}
		// removeDialog discards dialog 3, so the next showDialog(3) builds it again through
		// onCreateDialog.
		removeDialog(3);
		stopTrackInfoListener();
		trackInfoTitle = item.title;
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		// Example: song "Intro", bitrate 128 and 10 listeners fill the shoutcast_info format in
		// that order.
		trackInfoShoutcast = getString(R.string.shoutcast_info, data.song, data.bitrate, data.listeners);
		trackInfoDescription = item.description;
		stopMarqueeAnimations();
		showingTrackInfo = true;
		startTrackInfoListener();
		// Dialog 2 reads the fields in its show override, so they must all be set before this
		// call.
		showDialog(2);
	}

	void startTrackInfoListener() {
		if (cacheService != null) {
			cacheService.setListener(trackInfoListener);
		}
	}

	void stopTrackInfoListener() {
		if (cacheService != null) {
			cacheService.setListener(null);
		}
	}

	void stopMarqueeAnimations() {
		titleView.setSelected(false);
	}

	/** The track info fields of dialog 2, one a line, the empty ones left out. */
	private String trackInfoText() {
		StringBuilder text = new StringBuilder();
		for (String field : new String[] { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription }) {
			if (field != null && field.length() > 0) {
				// A newline is added only once text is non-empty. Example: artist "", album "A",
				// year "", shoutcast "S", description "D" gives "A\nS\nD".
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the fetching progress dialog; dialog 2 is the track info dialog.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.fetching_track_info));
			return progress;
		}
		if (id == 2) {
			// showDialog reuses a dialog once created, so without this override dialog 2 would
			// keep the first track's text.
			AlertDialog dialog = new AlertDialog(this) {
				// Brought up to date each time it is shown.
				@Override
				public void show() {
					setTitle(trackInfoTitle);
					setMessage(trackInfoText());
					super.show();
				}
			};
			// With a null listener the OK button only closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// Dismissal undoes showTrackInfo: refetches stop and the title view is
					// selected again.
					showingTrackInfo = false;
					stopTrackInfoListener();
					titleView.setSelected(true);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
