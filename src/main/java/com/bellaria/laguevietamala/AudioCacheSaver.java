/*
 * Handles each save request in turn on the IntentService worker thread. It looks up the map that
 * AudioCacheService has registered under the file name, writes it through AudioCacheMap.save and
 * broadcasts one reply carrying that name. A name with no registered map gets ERROR without the
 * file being touched. The static notification builder is shared with AudioCacheUpdater.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir and answers SAVED
 * or ERROR. It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.bellaria.laguevietamala.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.bellaria.laguevietamala.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification the saver and the updater show while in the foreground, on the channel
	 * AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		// "audio_cache" is the channel id; the notification has no title, only the download icon.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called in onStartCommand, before the intent is queued for the worker. A service started
		// with startForegroundService must call startForeground promptly, or the system stops the
		// app.
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String action = PREFIX + "ERROR";
		if (map != null)
		{
			try
			{
				map.save(this, filename);
				action = PREFIX + "SAVED";
			}
			catch (IOException e)
			{
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
