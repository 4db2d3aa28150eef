/*
 * Each execute() deletes the given paths on AsyncTask's background thread. It then reports one
 * combined result to the optional callback on the main thread.
 */
package com.bellaria.laguevietamala;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// A null path or a failed delete (a missing file counts as failed) clears success, but
			// the remaining paths are still tried.
			if (path == null || !new File(path).delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onDeleted(success);
	}
}
