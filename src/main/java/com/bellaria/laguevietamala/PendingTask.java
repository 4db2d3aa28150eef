package com.bellaria.laguevietamala;

import android.os.AsyncTask;

// SKELETON: to be written for real
public abstract class PendingTask<P> extends AsyncTask<P, Void, Object>
{
	protected final LoadResultArrivedListener listener;

	protected PendingTask(LoadResultArrivedListener listener) { this.listener = listener; }
}
