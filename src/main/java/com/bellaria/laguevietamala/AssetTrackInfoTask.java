/*
 * Runs as a PendingTask whose load pulls metadata from a byte range of an asset. It shares the
 * reading and releasing steps with RemoteTrackInfoTask.
 */
package com.bellaria.laguevietamala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's artist, album and year from its file descriptor into a TrackInfo, or null when
 * the file cannot be read. The descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends PendingTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(LoadResultArrivedListener listener)
	{
		super(listener);
	}

	@Override
	protected Object load(AssetFileDescriptor descriptor)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length are needed because an asset descriptor points into the packed
			// APK rather than at a file of its own.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return RemoteTrackInfoTask.read(retriever);
		}
		catch (RuntimeException ex)
		{
			return null;
		}
		finally
		{
			RemoteTrackInfoTask.release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
