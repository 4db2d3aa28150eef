package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class CacheItem
{
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean available;
	public String filename = "";
	public Status status = Status.NONE;

	public static CacheItem empty() { return new CacheItem(); }
}
