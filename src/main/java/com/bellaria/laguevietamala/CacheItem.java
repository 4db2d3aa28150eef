/*
 * Holds one cache entry's state as plain public fields. The copy constructor duplicates every
 * field, and empty() returns a fresh item with default values.
 */
package com.bellaria.laguevietamala;

/**
 * What the cache knows about one source URI: the file it is kept in, its status, whether the
 * download is complete and kept (available), the download progress and the saved play position.
 */
public class CacheItem
{
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean available;
	/**
	 * The file's name in the cache directory.
	 */
	public String filename = "";
	/**
	 * The file's full path.
	 */
	public String path = "";
	public Status status = Status.NONE;
	public int progress;
	public int position;

	public CacheItem()
	{
	}

	public CacheItem(CacheItem other)
	{
		available = other.available;
		filename = other.filename;
		path = other.path;
		status = other.status;
		progress = other.progress;
		position = other.position;
	}

	/**
	 * Returns a new object on each call, so an empty item can't be recognised by identity; test
	 * its fields instead.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
