package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String filename, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	DeleteCallback deleteCallback;

	public AudioCacheMap(DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

	public void merge(AudioCacheMap other) { }
	public boolean contains(String uri) { return false; }
	public CacheItem getItem(String uri) { return CacheItem.empty(); }
	public String getPath(String uri) { return ""; }
	public void setPath(String uri, String path) { }
	public String createPath(String uri) { return ""; }
	public String getDirectory() { return ""; }
	public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
	public void setStatus(String uri, CacheItem.Status status) { }
	public boolean isDownloaded(String uri) { return false; }
	public void setDownloaded(String uri, boolean downloaded) { }
	public void setProgress(String uri, int progress) { }
}
