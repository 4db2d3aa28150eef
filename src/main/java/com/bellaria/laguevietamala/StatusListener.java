/*
 * Each call carries a file and the status it just moved to.
 */
package com.bellaria.laguevietamala;

/**
 * Hears the status changes of a cache map's items.
 */
public interface StatusListener
{
	void onStatusChanged(String file, CacheItem.Status status);
}
