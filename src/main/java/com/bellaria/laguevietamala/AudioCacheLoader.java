/*
 * An IntentService, so requests are handled one at a time on its worker thread. The named file is
 * read into a map, the map is registered, and then one local broadcast reports the outcome. ERROR
 * is the default action; it stays for an empty name or a read or parse failure.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME in the app's files dir, registers it with AudioCacheService
 * under that name and answers LOADED, or FILE_NOT_FOUND when there is no such file, or ERROR.
 * Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.bellaria.laguevietamala.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.bellaria.laguevietamala.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.bellaria.laguevietamala.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// With no intent there is no request to answer, so nothing is broadcast.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action = PREFIX + "ERROR";
		if (filename != null && filename.length() > 0)
		{
			try
			{
				// Registered before LOADED goes out, since the receiver looks the map up by name.
				AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
				action = PREFIX + "LOADED";
			}
			catch (FileNotFoundException e)
			{
				action = PREFIX + "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is only passed through, defaulting to false, for the receiver to act
		// on.
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
