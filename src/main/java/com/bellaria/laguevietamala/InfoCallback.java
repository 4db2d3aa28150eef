/*
 * Delivers a TrackInfo to whoever asked for it.
 */
package com.bellaria.laguevietamala;

/**
 * Hears the track info read from a track's file.
 */
public interface InfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
