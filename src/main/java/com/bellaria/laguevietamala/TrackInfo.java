/*
 * Each field is null when the retriever lacks that key.
 */
package com.bellaria.laguevietamala;

/**
 * The metadata read from a track: artist, album and year.
 */
public class TrackInfo
{
	public String primaryText;
	public String secondaryText;
	public String extraText;
}
