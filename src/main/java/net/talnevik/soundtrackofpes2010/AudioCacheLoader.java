/*
 * Reads a cache map from an app-private file on the service's worker thread and answers with a
 * broadcast limited to this package. The answer is LOADED with the map attached, or ERROR when the
 * file cannot be read or parsed. Both carry the FILENAME extra, so a receiver can tell which file
 * the answer is for.
 */
package net.talnevik.soundtrackofpes2010;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * @brief AudioCacheLoader is an IntentService which reads an AudioCacheMap
 *        from the app's file FILENAME and broadcasts it.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");
		final Intent intent2 = new Intent();
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
		intent2.setPackage(getPackageName());
		final Parcel parcel = Parcel.obtain();
		try
		{
			// The buffer is sized from the file's length; for a missing file openFileInput throws,
			// so the request ends in ERROR.
			final byte[] data = new byte[(int) getFileStreamPath(filename).length()];
			final DataInputStream in = new DataInputStream(openFileInput(filename));
			try
			{
				in.readFully(data);
			}
			finally
			{
				in.close();
			}
			// unmarshall leaves the position at the end, so it is reset to 0 before CREATOR reads
			// the item count.
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException | RuntimeException e)
		{
			// No file, or one that does not hold a cache.
			intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			// Runs on every path, after the map has been built from the parcel.
			parcel.recycle();
		}
		sendBroadcast(intent2);
	}
}
