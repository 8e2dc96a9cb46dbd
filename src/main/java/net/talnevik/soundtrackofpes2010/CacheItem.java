package net.talnevik.soundtrackofpes2010;

/**
 * @brief CacheItem is the state of one cached file.
 */
public class CacheItem
{
	/**
	 * @brief Where an item is on its way into the cache.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * The defaults describe an item the cache does not know: no path, NONE, 0 and not saved.
	 */
	String path = "";
	CacheState status = CacheState.NONE;
	int progress = 0;
	boolean saved = false;

	/**
	 * @brief An item that is not in any cache.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
