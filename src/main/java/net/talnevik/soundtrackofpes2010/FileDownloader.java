/*
 * Downloads one HTTP resource per request on the IntentService worker thread. The body goes into a
 * .tmp file beside TO_PATH, which is renamed onto TO_PATH only after the copy ends uncancelled. A
 * request whose target exists and which lacks OVERWRITE broadcasts only DOWNLOADED. Otherwise the
 * request broadcasts DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED, each echoing FROM_URI,
 * TO_PATH and AUTOPLAY. Destroying the service sets a flag that stops the copy loop.
 */
package net.talnevik.soundtrackofpes2010;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * @brief FileDownloader is an IntentService which downloads FROM_URI to TO_PATH
 *        and broadcasts how it goes.
 */
public class FileDownloader extends IntentService
{
	/**
	 * @brief Set when the service is destroyed, to stop a running download.
	 */
	private volatile boolean cancelled = false;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * @brief Broadcast {@code action} with the FROM_URI, TO_PATH and AUTOPLAY extras of {@code request}.
	 */
	private void broadcast(final String action, final Intent request, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("net.talnevik.soundtrackofpes2010.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI", request.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI"));
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH", request.getStringExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH"));
		intent.putExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", request.getBooleanExtra("net.talnevik.soundtrackofpes2010.extra.AUTOPLAY", false));
		// Only ERROR broadcasts pass a message; every other call passes null.
		if (errorMessage != null)
			intent.putExtra("net.talnevik.soundtrackofpes2010.extra.ERROR_MESSAGE", errorMessage);
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final File toFile = new File(intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.TO_PATH"));
		// OVERWRITE defaults to false, so an existing file is kept unless the request asks
		// otherwise.
		if (intent.getBooleanExtra("net.talnevik.soundtrackofpes2010.extra.OVERWRITE", false) == false
				&& toFile.exists() == true)
		{
			// Keep the file we have.
			broadcast("DOWNLOADED", intent, null);
			return;
		}

		broadcast("DOWNLOADING", intent, null);
		// Same suffix that AudioCacheMap.getTempPath appends to a path.
		final File tempFile = new File(toFile.getPath() + ".tmp");
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(
					intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.FROM_URI")).openConnection();
			try
			{
				connection.setRequestProperty("Accept", intent.getStringExtra("net.talnevik.soundtrackofpes2010.extra.ACCEPT_HEADER"));
				final int response = connection.getResponseCode();
				// Any final code other than 200 is an error. Example message: "HTTP 404 Not
				// Found".
				if (response != HttpURLConnection.HTTP_OK)
				{
					broadcast("ERROR", intent, "HTTP " + response + " " + connection.getResponseMessage());
					return;
				}

				// Compare the content type without its parameters, such as "; charset=utf-8".
				final String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
				final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.talnevik.soundtrackofpes2010.extra.UNACCEPTABLE_MIME_TYPES");
				// Without the list extra every type is accepted; the match is exact and
				// case-sensitive.
				if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType) == true)
				{
					broadcast("ERROR", intent, "Unacceptable content type " + contentType);
					return;
				}

				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(tempFile);
				try
				{
					final byte[] buffer = new byte[8192];
					// The flag is checked between 8 KiB reads, so cancelling waits for the read in
					// progress to return.
					for (int count = in.read(buffer); count >= 0 && cancelled == false; count = in.read(buffer))
						out.write(buffer, 0, count);
				}
				finally
				{
					out.close();
					in.close();
				}
			}
			finally
			{
				// Runs on every path, including the early error returns above.
				connection.disconnect();
			}

			// A cancelled copy leaves a partial .tmp file, which is deleted rather than renamed.
			if (cancelled == true)
			{
				tempFile.delete();
				broadcast("CANCELLED", intent, null);
			}
			else if (tempFile.renameTo(toFile) == false)
			{
				tempFile.delete();
				broadcast("ERROR", intent, "Unable to write " + toFile.getPath());
			}
			else
			{
				broadcast("DOWNLOADED", intent, null);
			}
		}
		catch (IOException e)
		{
			// Any IOException from connecting, reading or writing deletes the partial temp file.
			tempFile.delete();
			broadcast("ERROR", intent, e.toString());
		}
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Set on the main thread and read by the worker's copy loop, which is why the field is
		// volatile.
		cancelled = true;
		super.onDestroy();
	}
}
