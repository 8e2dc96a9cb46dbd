package net.talnevik.soundtrackofpes2010;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * @brief AudioCacheService is an Android Service, which uses AudioCacheMap
 *        to spawn file downloads and keeps track of active downloads.
 */
public class AudioCacheService extends Service
	implements CacheStore
{
	/**
	 * @brief External Listener
	 */
	private Listener listener;

	/**
	 * @brief Which filename are we saving to.
	 */
	private String savingFilename;

	/**
	 * @brief Whether we're saving.
	 */
	private boolean saving = false;

	/**
	 * @brief Cache saver receiver.
	 */
	private AudioCacheSaverReceiver saverReceiver = null;

	/**
	 * @brief Which filename are we loading from.
	 */
	private String loadingFilename;

	/**
	 * @brief Whether we're loading.
	 */
	private boolean loading = false;

	/**
	 * @brief Cache loader receiver.
	 */
	private AudioCacheLoaderReceiver loaderReceiver = null;

	/**
	 * @brief Download progress receiver.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;

	/**
	 * @brief Filename of loaded cache.
	 */
	String loadedFilename = "";

	/**
	 * @brief If we request a load, while we're saving,
	 *        we save the filename here to be loaded
	 *        as soon as saving is finished or cancelled.
	 */
	String pendingLoadFilename = "";

	/**
	 * @brief Internal audio cache object.
	 */
	CacheStore cache = new AudioCacheMap();

	/**
	 * @brief UI Handler.
	 */
	private final Handler handler = new Handler();

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.getCacheDirectory
	 */
	@Override
	public final String getCacheDirectory()
	{
		// After onDestroy sets cache to null, every CacheStore method here falls back to a neutral
		// value ("", empty item, false, NONE) or does nothing, so late callers never dereference
		// null.
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.getItem
	 */
	@Override
	public final CacheItem getItem(final String fromUri)
	{
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.setItemProgress
	 */
	@Override
	public final void setItemProgress(final String fromUri, final int percentFinished)
	{
		if (cache != null)
			cache.setItemProgress(fromUri, percentFinished);
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.setItemProgressStatus
	 */
	@Override
	public final void setItemProgressStatus(final String fromUri, final int percentFinished, final CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setItemProgressStatus(fromUri, percentFinished, status);
	}
	
	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.setItemPath
	 */
	@Override
	public final void setItemPath(final String fromUri, final String path)
	{
		if (cache != null)
			cache.setItemPath(fromUri, path);
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.setItemStatus
	 */
	@Override
	public final void setItemStatus(final String fromUri, final CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setItemStatus(fromUri, status);
	}

	/**
	 * @see CacheStore.setItemSaved
	 */
	@Override
	public final void setItemSaved(String fromUri, boolean saved)
	{
		if (cache != null)
			cache.setItemSaved(fromUri, saved);
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.setListener
	 */
	@Override
	public final void setListener(final Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * @brief Spawn an IntentService to download the file from {@code fromUri}.
	 * @see FileDownloader
	 * @return If file already in cache or the download was started, return {@code true},
	 *         If invalid URI or storage unavailable, return {@code false}.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry is reused only when overwrite is false, the map knows the URI and the
			// file still exists on disk. If the file is gone, control falls through and it is
			// downloaded again.
			if (overwrite == false && cache.isInCache(fromUri) == true)
			{
				final String toPath = cache.getPath(fromUri);
				if (new File(toPath).exists() == true)
				{
					// File is already in cache.
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

					// Broadcast an already-in-cache message.
					final Intent intent = new Intent();
					// Listeners get ALREADY_IN_CACHE with the same FROM_URI, TO_PATH and AUTOPLAY
					// extras as a finished download, so one handler can treat both cases alike.
					intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", fromUri);
					intent.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", toPath);
					intent.putExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", autoplay);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					return true;
				}
			}

			// Returns false when storage is unavailable, and the item status is left as it was.
			if (CacheSettings.isStorageAvailable() == true)
			{
				// Set status to queued.
				cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Make sure the cache dir exists.
				new File(cache.getCacheDirectory()).mkdirs();

				// Create a path for our file.
				final String toPath = cache.createPath(fromUri);
				// The path is stored in the map before the downloader starts, so the TO_PATH extra
				// below, read back with getPath, matches what later broadcasts and getPath calls
				// report.
				cache.setItemPath(fromUri, toPath);

				// Spawn the intent service.
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", fromUri);
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", autoplay);
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.OVERWRITE", overwrite);
				{
					// text/html is listed as an unacceptable MIME type so FileDownloader can
					// reject an HTML response instead of saving it as audio.
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("net.talnevik.soundtrackofpes2010.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				}
				// startService returns at once. The result arrives later as FileDownloader
				// broadcasts handled by FileDownloaderReceiver.
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * @brief Broadcast a generic error.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILE", "");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @brief Broadcast that the status of an item changed.
	 * 
	 * @param file   Item whose status changed.
	 * @param status New status of the item.
	 */
	final void broadcastStatusChange(String file, CacheItem.CacheState status)
	{
		final Intent intent = new Intent();
		intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.STATUS", status.name());
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILE", file);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.hasItem
	 */
	@Override
	public final boolean hasItem(final String fromUri)
	{
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.isInCache
	 */
	@Override
	public final boolean isInCache(final String fromUri)
	{
		return cache != null ? cache.isInCache(fromUri) : false;
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.getStatus
	 */
	@Override
	public final CacheItem.CacheState getStatus(final String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.getPath
	 */
	@Override
	public final String getPath(final String fromUri)
	{
		return cache != null ? cache.getPath(fromUri) : "";
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.getTempPath
	 */
	@Override
	public final String getTempPath(final String fromUri)
	{
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	/**
	 * @see net.talnevik.soundtrackofpes2010.CacheStore.createPath
	 */
	@Override
	public final String createPath(final String fromUri)
	{
		return cache != null ? cache.createPath(fromUri) : "";
	}
	
	/**
	 * @brief Setup the AudioCacheSaver to save the current
	 *        set of file states to a file.
	 * 
	 * @param filename Filename to write the result to.
	 */
	final void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{
			// A repeat request for the file already being saved is ignored. savingFilename starts
			// as null, and equals(null) is false, so the first request always goes through.
			if (filename.equals(savingFilename) == false)
			{
				// Set up the Intent.
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// This cast requires cache to be an AudioCacheMap. Any other CacheStore would
				// throw ClassCastException here.
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.AUDIO_CACHE",
						(AudioCacheMap) cache);
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
				
				// Update state.
				saving = true;
				savingFilename = filename;

				// Start our save IntentService.
				startService(intent);
			}
		}
	}

	/**
	 * @brief Setup the AudioCacheLoader to overwrite the
	 *        current cache object with one loaded from file.
	 * 
	 * @param filename Filename to load.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{
			// A load asked for while saving waits until the save is finished or cancelled. A repeat
			// request for the file already being loaded is ignored, in the same way as saveCache.
			if (saving == true)
				pendingLoadFilename = filename;
			else if (filename.equals(loadingFilename) == false)
			{
				// Set up the Intent.
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);

				// Update state.
				loading = true;
				loadingFilename = filename;

				// Start our load IntentService.
				startService(intent);

				// Reset pending load, if necessary.
				if (filename.equals(pendingLoadFilename) == true) pendingLoadFilename = "";
			}
		}
	}

	/**
	 * @brief Delete a cached item.
	 * 
	 * @param fromUri Internet address of cached item.
	 * 
	 * @return {@code true} if the deletion was started or not needed, {@code false} if not.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		// Returns false when there is no URI, storage is unavailable or the item is not in the
		// cache, and nothing changes.
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& CacheSettings.isStorageAvailable() == true
				&& cache.isInCache(fromUri) == true)
		{
			final String path = cache.getPath(fromUri);
			// If the stored path is null or empty, nothing is changed but true is still returned.
			if (path != null && path.length() > 0)
			{
				// Delete the file.
				if (new File(path).exists() == true)
				{
					// Deletion runs asynchronously. fromUri and path are captured final, so the
					// callback reports the item that was asked for even if more calls follow.
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public final void onDeleteFinished(boolean success)
						{
							if (success == true)
							{
								// On success the item becomes unsaved but READY, so it stays known
								// to the map and can be downloaded again.
								setItemSaved(fromUri, false);
								setItemStatus(fromUri, CacheItem.CacheState.READY);

								// Broadcast a DELETED message.
								final Intent intent = new Intent();
								intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", fromUri);
								intent.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", path);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);
							}
							else
							{
								// The deletion failed, broadcast the error.
								final String errorMsg = getString(R.string.unable_to_delete_file, path);
								final Intent intent = new Intent();
								intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.talnevik.soundtrackofpes2010.extra.ERROR_MESSAGE", errorMsg);
								intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILE", fromUri);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);
							}
						}
					}).execute(path);
				}
				else
				{
					// No deletion required, set as unsaved.
					cache.setItemSaved(fromUri, false);
					// If the file is already gone, the same unsaved READY state is set right away
					// and no DELETED broadcast is sent.
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			// Deletion process started (maybe).
			return true;
		}
		
		// Deletion did not succeed.
		return false;
	}

	/**
	 * @brief Broadcast that cache saving or loading was cancelled.
	 * 
	 * @param filename Filename which was cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		// Broadcast a CANCELLED message.
		final Intent intent = new Intent();
		intent.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @see android.app.Service#onBind(Intent intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * @brief Register a receiver for broadcasts sent from within this application.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33 a receiver registered at runtime must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// AudioCacheMap.EMPTY is treated like null, so a usable map is always present before the
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Global cache listener.
		cache.setListener(new Listener()
		{
			@Override
			public final void onStatusChanged(String path, CacheItem.CacheState status)
			{
				// Generic broadcast.
				broadcastStatusChange(path, status);

				// Pass-through to external Listener
				if (listener != null)
					listener.onStatusChanged(path, status);
			}
		});

		// Downloader broadcasts.
		if (downloaderReceiver == null)
		{
			// Broadcast filter.
			final IntentFilter filter = new IntentFilter(
					"net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver.
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}

		// Saver broadcasts.
		if (saverReceiver == null)
		{
			// Broadcast filter.
			final IntentFilter filter = new IntentFilter(
					"net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver.
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerLocalReceiver(saverReceiver, filter);

				// Saving state is reset only when the receiver is newly registered, so no save can
				// appear to be in progress when there is nothing to report its result.
				saving = false;
				savingFilename = "";
			}
		}

		// Loader broadcasts.
		if (loaderReceiver == null)
		{
			// Broadcast filter.
			final IntentFilter filter = new IntentFilter(
					"net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver.
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerLocalReceiver(loaderReceiver, filter);

				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first. Results from saves or loads still running are then
		// never seen by this instance.
		if (downloaderReceiver != null)
		{
			// Unregister broadcast receiver.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			// Unregister broadcast receiver.
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			// Unregister broadcast receiver.
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFilename = "";
		}

		// Save our cache, if possible.
		saveCache(loadedFilename);

		if (cache != null)
			cache.setListener(null);

		// After this point the CacheStore methods only return their fallback values.
		cache = null;
	}

	/**
	 * @see android.app.Service#onUnbind(Intent intent)
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
	/**
	 * @see android.app.Service#onStartCommand(Intent intent, int flags, int startId)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.START") == true)
		{
			
		}
		else if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.SAVE_CACHE") == true)
		{
			String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE use the same default file name when FILENAME is missing or
			// empty, so a plain save followed by a plain load works on the same file.
			if (filename == null || filename.length() == 0)
				filename = "net.talnevik.soundtrackofpes2010_cache.dat";

			saveCache(filename);
		}
		else if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.LOAD_CACHE") == true)
		{
			String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "net.talnevik.soundtrackofpes2010_cache.dat";

			loadCache(filename);
		}
		else if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.SET_ITEM") == true)
		{
			
		}
		else if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.DOWNLOAD") == true)
		{
			download(intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI"),
					intent.getBooleanExtra("net.talnevik.soundtrackofpes2010.extra.OVERWRITE", false),
					intent.getBooleanExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", false));
		}
		else if (action.equals("net.talnevik.soundtrackofpes2010.AudioCache.action.DELETE") == true)
		{
			deleteItem(intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the service is not restarted just to
		// redeliver these commands.
		return Service.START_NOT_STICKY;
	}

	/**
	 * @brief FileDownloader broadcast receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(Context context, Intent intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// This branch is a separate if, while the branches below are chained from DOWNLOADED.
			// Each intent has only one action, so at most one branch runs.
			if ("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
			{
				final String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI");
				// URIs unknown to the current map are ignored. This covers downloads that were
				// started before a load replaced the map.
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri) == true)
				{
					final String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH");
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Broadcast a progress message.
					final Intent intent2 = new Intent();
					intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.DOWNLOADING");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", fromUri);
					intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", toPath);
					intent2.setPackage(getPackageName());
					sendBroadcast(intent2);
				}
			}

			if ("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
			{
				final String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri) == true)
				{
					final String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH");
					// The item is marked saved before its status changes, so anything reacting to
					// the DOWNLOADED status change already sees it as saved.
					cache.setItemSaved(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					// Get the autoplay flag.
					final boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", false);

					// Broadcast a completed downloading message.
					final Intent intent2 = new Intent();
					intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.DOWNLOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", fromUri);
					intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", toPath);
					intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", autoplay);
					intent2.setPackage(getPackageName());
					sendBroadcast(intent2);
				}
			}
			else if ("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.CANCELLED".equals(action) == true)
			{
				final String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri) == true)
				{
					// No explicit broadcast is needed here, because setItemStatus triggers the
					// cache listener, which sends STATUS_CHANGE.
					cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// Broadcast generated by cache listener.
				}
			}
			else if ("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast.ERROR".equals(action) == true)
			{
				final String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri) == true)
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

					// Get an error message.
					final String errorMsg = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.ERROR_MESSAGE");
					if (errorMsg == null || errorMsg.length() == 0)
					{
						// Broadcast a generic error.
						broadcastError();
					}
					else
					{
						// Broadcast the error message.
						final Intent intent2 = new Intent();
						intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.ERROR");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.ERROR_MESSAGE", errorMsg);
						intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FILE", fromUri);
						intent2.setPackage(getPackageName());
						sendBroadcast(intent2);
					}
				}
			}
		}
	}

	/**
	 * @brief Cache saver broadcast receiver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
			super();
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(Context context, Intent intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we are in the right state.
				if (filename == null || filename.equals(savingFilename) == false)
					return;

				// Broadcast a save completion message.
				final Intent intent2 = new Intent();
				intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.SAVED");
				intent2.setPackage(getPackageName());
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
				sendBroadcast(intent2);

				// The saving state is cleared before the pending load runs. The pending load is
				// then cleared after loadCache, because loadCache clears it only when the names
				// match.
				saving = false;
				savingFilename = "";

				// Process pending params.
				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
				{
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
			else if ("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we are in the right state.
				if (filename == null || filename.equals(savingFilename) == false)
					return;

				// Broadcast a cancelled message.
				broadcastCancelled(filename);

				saving = false;
				savingFilename = "";

				// Process pending params.
				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
				{
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
			else if ("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we're in the right state.
				if (filename == null || filename.equals(savingFilename) == false)
					return;

				// Broadcast a generic error.
				broadcastError();

				saving = false;
				savingFilename = "";

				// Process pending params.
				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
				{
					loadCache(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * @brief Cache loader broadcast receiver.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(Context context, Intent intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we are in the right state.
				if (filename == null || filename.equals(loadingFilename) == false)
					return;

				// Update our loaded filename.
				loadedFilename = filename;

				// Update our cache.
				cache = (AudioCacheMap) intent.getParcelableExtra("net.talnevik.soundtrackofpes2010.extra.AUDIO_CACHE");

				// A pending load for the file that just arrived is already satisfied.
				if (filename.equals(pendingLoadFilename) == true)
				{
					pendingLoadFilename = "";
				}

				// Broadcast state changes of the new cache.
				cache.setListener(new Listener()
				{
					@Override
					public final void onStatusChanged(String path, CacheItem.CacheState status)
					{
						// Generic broadcast.
						broadcastStatusChange(path, status);

						// Pass-through to external Listener
						if (listener != null)
							listener.onStatusChanged(path, status);
					}
				});

				// Broadcast a load complete message.
				final Intent intent2 = new Intent();
				intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCache.broadcast.LOADED");
				intent2.setPackage(getPackageName());
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
				sendBroadcast(intent2);
				
				// The loading state is cleared only after LOADED is broadcast, so a repeat load
				// request for this file is still ignored until listeners have been told.
				loading = false;
				loadingFilename = "";
			}
			else if ("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we are in the right state.
				if (filename == null || filename.equals(loadingFilename) == false)
					return;

				// Broadcast a cancelled message.
				broadcastCancelled(filename);

				loading = false;
				loadingFilename = "";
			}
			else if ("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
			{
				// Get the filename.
				final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");

				// Check we're in the right state.
				if (filename == null || filename.equals(loadingFilename) == false)
					return;

				// Broadcast a generic error.
				broadcastError();

				loading = false;
				loadingFilename = "";
			}
		}
	}
}
