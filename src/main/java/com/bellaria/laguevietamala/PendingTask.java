/*
 * A subclass supplies load(). doInBackground keeps the first argument of execute() and returns
 * what load gives. onPostExecute then hands the pair to the listener.
 */
package com.bellaria.laguevietamala;

import android.os.AsyncTask;

/**
 * A lookup run off the main thread. What it was given and what it found go to its listener on
 * the main thread, unless the task was cancelled first.
 */
public abstract class PendingTask<P> extends AsyncTask<P, Void, Object>
{
	protected final LoadResultArrivedListener listener;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned.
	 */
	private P input;

	protected PendingTask(LoadResultArrivedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Does the lookup on the background thread.
	 *
	 * @param input The first parameter given to execute().
	 * @return What was found, handed to the listener as the output.
	 */
	protected abstract Object load(P input);

	@SafeVarargs
	@Override
	protected final Object doInBackground(P... params)
	{
		// execute() with no arguments gives load a null input.
		input = params.length > 0 ? params[0] : null;
		return load(input);
	}

	@Override
	protected void onPostExecute(Object output)
	{
		// AsyncTask calls onCancelled() instead after a cancel, so a cancelled task reports nothing.
		if (listener != null)
			listener.onLoadResultArrived(input, output);
	}
}
