/*
 * Each instance belongs to one item's lookup. A result goes with that item to showTrackInfo, while
 * an error only records its message on the activity.
 */
package com.bellaria.laguevietamala;

/**
 * Relays track info lookup results back to the activity.
 */
final class TrackInfoLoadCallback
	implements FetchTrackInfoTask.LoadCallback
{
	final Audio600804 audio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio600804 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult)
	{
		audio.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onLoadError(String loadError, int errorCode)
	{
		// Only error codes -3 and -1 store the message; any other code is dropped without reaching
		// the activity.
		if (errorCode == -3
			|| errorCode == -1)
		{	
			// Only stores the message; this callback triggers no dialog or toast.
			audio.trackInfoError = loadError;					
		}
	}
}
