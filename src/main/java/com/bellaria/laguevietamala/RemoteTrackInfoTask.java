package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class RemoteTrackInfoTask extends PendingTask<String>
{
	public RemoteTrackInfoTask(LoadResultArrivedListener listener) { super(listener); }

	@Override
	protected Object doInBackground(String... urls) { return null; }
}
