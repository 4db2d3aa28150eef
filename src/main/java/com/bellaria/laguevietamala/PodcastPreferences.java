/*
 * Reads the "cache_mode" preference, and gives STREAM when it is unset.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static CacheMode getCacheMode(Context context)
	{
		// valueOf throws IllegalArgumentException when the stored text names no CacheMode.
		return CacheMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("cache_mode", CacheMode.STREAM.name()));
	}
}
