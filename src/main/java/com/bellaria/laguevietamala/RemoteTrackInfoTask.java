/*
 * Runs load with a url. A fresh MediaMetadataRetriever opens it, read copies three metadata keys
 * into a TrackInfo, and the retriever is released in every case.
 */
package com.bellaria.laguevietamala;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's artist, album and year into a TrackInfo, or null when the file cannot be
 * read.
 */
public class RemoteTrackInfoTask extends PendingTask<String>
{
	public RemoteTrackInfoTask(LoadResultArrivedListener listener)
	{
		super(listener);
	}

	@Override
	protected Object load(String url)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The headers form takes an http URL; the plain one takes only a local path.
			retriever.setDataSource(url, new HashMap<String, String>());
			return read(retriever);
		}
		catch (RuntimeException ex)
		{
			// Failures to open or read the source arrive as RuntimeException and become a null
			// result.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	/**
	 * The artist, album and year as primary, secondary and extra text.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.primaryText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.secondaryText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.extraText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		// IOException is caught here, so a failing release in the finally block never replaces the
		// returned result or throws.
		try
		{
			retriever.release();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
