/*
 * Plain holder that FetchTrackInfoTask's parser fills; the number fields default to 0.
 */
package com.bellaria.laguevietamala;

/**
 * The SHOUTcast status of a live stream, as its server's /7.html gives it.
 */
public class LoadResult
{
	/**
	 * Every empty() call returns this one object, so a change to its public fields shows in all of
	 * them.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private so the parser can set it; read through getSongTitle.
	 */
	String songTitle = "";

	/**
	 * @return The song now playing, "" when none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * @return The one shared result that stands for "no stream info", compared by identity.
	 */
	public static LoadResult empty()
	{
		return EMPTY;
	}
}
