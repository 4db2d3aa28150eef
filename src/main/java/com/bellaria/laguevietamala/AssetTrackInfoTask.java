package com.bellaria.laguevietamala;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written for real
public class AssetTrackInfoTask extends PendingTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(LoadResultArrivedListener listener) { super(listener); }

	@Override
	protected Object doInBackground(AssetFileDescriptor... descriptors) { return null; }
}
