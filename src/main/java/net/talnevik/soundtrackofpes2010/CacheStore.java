package net.talnevik.soundtrackofpes2010;

/**
 * @brief CacheStore keeps the state of cached files by the URI they come from.
 */
public interface CacheStore
{
	/**
	 * @brief Told whenever the status of an item is set.
	 */
	interface Listener
	{
		/**
		 * AudioCacheMap calls this synchronously from setItemStatus, on the caller's thread.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	String getCacheDirectory();

	CacheItem getItem(String fromUri);

	/**
	 * Progress is a percentage of the download.
	 */
	void setItemProgress(String fromUri, int percentFinished);

	void setItemProgressStatus(String fromUri, int percentFinished, CacheItem.CacheState status);

	void setItemPath(String fromUri, String path);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemSaved(String fromUri, boolean saved);

	void setListener(Listener listener);

	boolean hasItem(String fromUri);

	/**
	 * @return {@code true} if the item is known and its file is saved.
	 */
	boolean isInCache(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	String getPath(String fromUri);

	/**
	 * A download is written here and then renamed to getPath.
	 */
	String getTempPath(String fromUri);

	/**
	 * @return A path in the cache directory for a file from {@code fromUri}.
	 */
	String createPath(String fromUri);
}
