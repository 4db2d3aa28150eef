/*
 * All three extras must be non-empty before the map is touched; if any is missing the reply is
 * ERROR and nothing is written. The path, the downloaded flag and the DOWNLOADED status are set in
 * that order, and the map is saved under the same file name, so a later load sees the finished
 * download. The request's autoplay extras are sent back only on success.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one (SET_DOWNLOADED):
 * it marks FROM_URI downloaded at TO_PATH in the map of AUDIO_CACHE_FILENAME, the registered one
 * or else the one read from its file (a new one when there is no file), saves that map and answers
 * SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY. It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "com.bellaria.laguevietamala.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String PREFIX = "com.bellaria.laguevietamala.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.bellaria.laguevietamala.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or a null intent, is ignored with no broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean saved = false;
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0
				&& path != null && path.length() > 0)
		{
			try
			{
				AudioCacheMap map = AudioCacheService.findMap(filename);
				if (map == null)
				{
					try
					{
						// When a map is registered it is used, so the change also shows in the map
						// AudioCacheService hands out, not only in the file.
						map = AudioCacheMap.load(this, filename);
					}
					catch (FileNotFoundException e)
					{
						// A missing file starts an empty map; other read errors still fail the
						// request.
						map = new AudioCacheMap(null);
					}
				}
				map.setPath(key, path);
				map.setDownloaded(key, true);
				// setStatus also reports to the map's statusListener, which a freshly loaded or
				// new map does not have set.
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
				saved = true;
			}
			catch (IOException e)
			{
			}
		}
		Intent reply = new Intent(PREFIX + (saved ? "SAVED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is sent even with ERROR, possibly null, so the receiver can tell which download the
		// reply concerns.
		reply.putExtra(EXTRA + "KEY", key);
		if (saved)
		{
			reply.putExtra(EXTRA + "PATH", path);
			reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplayIntent != null)
				reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
