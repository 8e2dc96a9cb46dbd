package net.talnevik.soundtrackofpes2010;

import android.os.Environment;

/**
 * @brief CacheSettings tells where the cache can be kept.
 */
final class CacheSettings
{
	/**
	 * @return {@code true} if external storage is mounted for reading and writing.
	 */
	static boolean isStorageAvailable()
	{
		// MEDIA_MOUNTED_READ_ONLY does not count, because the cache writes files.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
