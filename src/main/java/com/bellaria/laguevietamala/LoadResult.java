package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public String getSongTitle() { return songTitle; }

	public static LoadResult empty() { return EMPTY; }
}
