package com.bellaria.laguevietamala;

import android.os.AsyncTask;

// SKELETON: to be written for real
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }
}
