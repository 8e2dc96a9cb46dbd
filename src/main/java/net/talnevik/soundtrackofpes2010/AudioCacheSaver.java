/*
 * Writes the AUDIO_CACHE map from the intent to an app-private file, replacing its contents. The
 * bytes are the marshalled parcel that AudioCacheLoader unmarshalls. The result, SAVED or ERROR,
 * is broadcast to this package along with the FILENAME extra.
 */
package net.talnevik.soundtrackofpes2010;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @brief AudioCacheSaver is an IntentService which writes the AUDIO_CACHE map
 *        to the app's file FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("net.talnevik.soundtrackofpes2010.extra.AUDIO_CACHE");
		// Stays SAVED unless opening or writing throws an IOException; it becomes the last part of
		// the broadcast action.
		String result = "SAVED";
		final Parcel parcel = Parcel.obtain();
		try
		{
			cache.writeToParcel(parcel, 0);
			final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try
			{
				// The parcel holds the bytes in writeToParcel's layout, which CREATOR reads back.
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		finally
		{
			parcel.recycle();
		}

		final Intent intent2 = new Intent();
		intent2.setAction("net.talnevik.soundtrackofpes2010.AudioCacheSaver.broadcast." + result);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra("net.talnevik.soundtrackofpes2010.extra.FILENAME", filename);
		intent2.setPackage(getPackageName());
		sendBroadcast(intent2);
	}
}
