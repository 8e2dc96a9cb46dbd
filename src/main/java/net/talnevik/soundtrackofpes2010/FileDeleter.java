package net.talnevik.soundtrackofpes2010;

import android.os.AsyncTask;

import java.io.File;

/**
 * @brief FileDeleter deletes a file off the UI thread and tells its callback the outcome on the
 *        UI thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	/**
	 * @brief Told whether the file was deleted.
	 */
	interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// Only the first path is used. The result is false if the file is missing or could not be
		// deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		// This runs on the UI thread. The callback must not be null.
		callback.onDeleteFinished(success);
	}
}
