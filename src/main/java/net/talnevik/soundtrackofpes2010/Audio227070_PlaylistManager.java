/*
 * An IntentService that loads a playlist from a private file, expands the current playlist from
 * string-array resources, and saves a playlist back to a private file. It handles one intent at a
 * time on its worker thread. Results go into the static currentPlaylist and are announced by
 * broadcasts carrying the filename or playlist id; failures use a single ERROR broadcast carrying
 * the status name. Every status change is also stored in shared preferences, so other components
 * can poll it through loadStatus and the is* helpers. A CANCEL intent is acted on in
 * onStartCommand, so it can reach a load or build already running in onHandleIntent; the volatile
 * fields carry that signal across threads.
 */
package net.talnevik.soundtrackofpes2010;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227070_PlaylistManager extends IntentService {
	
	/**
	 * Read by broadcastError and the NOT_LOADED broadcast, so it must be set before either is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file job in progress, kept so that a cancel and onDestroy can mark its state.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by the same
	 * instance reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public static final String extra_PLAYLIST_STATUS = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.STATUS";	
	public static final String broadcast_PLAYLIST_LOADED = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String broadcast_PLAYLIST_NOT_LOADED = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static final String action_LOAD = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.action.LOAD";
	public static final String extra_PLAYLIST_FILENAME = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.FILENAME";
	static final String extra_PLAYLIST_MAX_AGE = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Returns a playlist only if the load finished and the file is recent enough; otherwise it
	 * returns null with the status set. A maxAge of 0 or less disables the age check. Example:
	 * with the one-day default, a file written 2 hours ago is FRESH and one written 30 hours ago
	 * is STALE; a timestamp in the future also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;		
		long now = 0;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				boolean cantLoad = loader.isCancelled();
				cantLoad = cantLoad || (loader.state == Playlist.PlaylistFile.State.FAILED);
				if (!cantLoad) {
					long ageMilliseconds = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						p = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.state == Playlist.PlaylistFile.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return p;
	}
	
	static final String action_EXPAND = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.action.EXPAND";
	public static final String broadcast_PLAYLIST_EXPANDED = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String extra_PLAYLIST_ID = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extra_RES_FILES = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_RES_TITLES = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_RES_DESCRIPTIONS = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extra_RES_TRACK_TYPES = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extra_SAVE_EXPANDED = "net.talnevik.soundtrackofpes2010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String action_SAVE = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.action.SAVE";
	public static final String broadcast_PLAYLIST_SAVED = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String action_CANCEL = "net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.action.CANCEL";
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING. I/O failures from
	 * writing or closing reach the outer catch, which leads to ERROR_SAVING and an error
	 * broadcast. On success the early return skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replacing loader lets a cancel or onDestroy see the save in progress.
	    	loader = new Playlist.PlaylistFile(playlist);

	    	try {
		    	if (loader != null) {

		    		loader.state = Playlist.PlaylistFile.State.SAVING;

		    		DataOutputStream out = null;

		    		try {
		    			out = new DataOutputStream(new BufferedOutputStream(
			    				openFileOutput(filename, MODE_PRIVATE)));
		    			loader.write(out);
		    			loader.state = Playlist.PlaylistFile.State.SAVED;
		    		} catch (IOException e) {
		    			// Mark the file as failed
		    			loader.state = Playlist.PlaylistFile.State.FAILED;
		    			throw e;
		    		}
		    		finally {
		    			if (out != null) {
		    				try {
		    					out.flush();
		    					out.close();
		    				}
		    				catch (IOException e) { throw e; }
		    			}
		    		}

		    		setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(broadcast_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extra_PLAYLIST_FILENAME, filename);
					sendBroadcast(intent);
		    	}
		    	return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Callers set status first, because the status name is read from the field. Filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(extra_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(extra_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the stored status is already visible when the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
			"net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(
			"net.talnevik.soundtrackofpes2010.Audio227070.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING counts as loading here, and it counts as saving in isSaving as well.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = loadStatus(wrapper);		
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = loadStatus(wrapper);		
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio227070_PlaylistManager() {
		super("Audio227070_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * CANCEL marks the running loader and expander and stops the service. It is still passed to
	 * super, so it is queued and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (action_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extra_PLAYLIST_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra(extra_PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
					// After the load, a cancel from the flag, the loader or the expander takes
					// priority over any result.
					boolean loadCancelled = cancelled 
						|| ((loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()));
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null) {
						Intent i = new Intent();
						i.setAction(broadcast_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(extra_PLAYLIST_STATUS, status.name());
						i.putExtra(extra_PLAYLIST_FILENAME, filename);
						sendBroadcast(i);
					}
					else {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(broadcast_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers can
							// read it at once.
							setCurrentPlaylist(p);
							i.putExtra(extra_PLAYLIST_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			}
			else if (action_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist cp = getCurrentPlaylist();
				if (cp == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured first so that the error broadcasts below can carry it.
					String id = cp.id;
					int files = intent.getIntExtra(extra_RES_FILES, 0);
					int titles = intent.getIntExtra(extra_RES_TITLES, 0);
					int descriptions = intent.getIntExtra(extra_RES_DESCRIPTIONS, 0);
					int trackTypes = intent.getIntExtra(extra_RES_TRACK_TYPES, 0);
					String filename = intent.getStringExtra(extra_PLAYLIST_FILENAME);
					boolean saveExpandedPlaylist = false;
					// A null filename passes this check, so the extra alone decides whether to
					// save; savePlaylist then turns a null name into ERROR_SAVING.
					if (!"".equals(filename)) {
						saveExpandedPlaylist = intent.getBooleanExtra(extra_SAVE_EXPANDED, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
					}
					else {
						if (cp != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(cp.id, cp.resourceLoaderId);
								if (expander !=null) {
									String[] f = res.getStringArray(files);
									String[] t = res.getStringArray(titles);
									String[] d = res.getStringArray(descriptions);
									String[] types = res.getStringArray(trackTypes);
									expander.title = cp.title;
									expander.author = cp.author;
									expander.description = cp.description;
									expander.metadata = cp.metadata;
									// The builder copies title, author, description and metadata
									// from the current playlist, then adds tracks from the four
									// parallel arrays.
									p = expander
										.addTracks(f, t, d, types)
										.build();
								}
							}
						}
					}
					// A cancel, before or during the build, wins over a non-null result.
					boolean expandCancelled = cancelled || (expander != null && expander.isCancelled());
					if (expandCancelled) {
						// A cancel before the build has been reported above already.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						}
					}
					else if (p == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						// EXPANDED is set before the optional save, which then moves the status
						// through SAVING to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent i = new Intent();
							i.setAction(broadcast_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							i.putExtra(extra_PLAYLIST_ID, p.id);
							sendBroadcast(i);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(p, filename);
						}
					}
				}
			}
			else if (action_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(extra_PLAYLIST_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (action_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is left untouched so a running save is not marked
		// cancelled. Otherwise a loader still loading or saving is marked CANCELLED, and a pending
		// or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && ((loader.state == Playlist.PlaylistFile.State.LOADING) || (loader.state == Playlist.PlaylistFile.State.SAVING))) {
				// Loading or saving was in progress.
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && ((expander.state == Playlist.PlaylistBuilder.State.PENDING) || (expander.state == Playlist.PlaylistBuilder.State.RUNNING))) {
			// If in progress, signal end to expander
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
