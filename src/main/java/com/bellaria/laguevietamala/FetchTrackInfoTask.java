package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class FetchTrackInfoTask extends PendingTask<String>
{
	public interface LoadCallback
	{
		void onLoadResult(LoadResult loadResult);
		void onLoadError(String loadError, int errorCode);
	}

	public FetchTrackInfoTask(LoadResultArrivedListener listener) { super(listener); }

	@Override
	protected Object doInBackground(String... urls) { return null; }
}
