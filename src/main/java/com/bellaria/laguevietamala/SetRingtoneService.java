/*
 * Each start intent runs on IntentService's worker thread, one at a time. It reads the AudioItem,
 * the asset folder and the sound type from the extras. It then puts a copy of the track where the
 * media store lists it as that kind of sound, and makes the resulting content Uri the default for
 * the type. From Android 10 the media store creates the file and the track is streamed into its
 * Uri; on earlier versions the file is written into the public directory and registered by path.
 * directoryOf and flagOf map the type to its directory and flag column, with ringtone as the
 * fallback, and every outcome ends in exactly one local broadcast.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtones, notifications or alarms directory and makes it that
 * default sound. Started by Audio600804.setRingtone(); answers with a RINGTONE_SET or ERROR
 * local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extras and actions carry the class's full name, so they cannot collide with other intents'
	 * keys.
	 */
	private static final String PREFIX = "com.bellaria.laguevietamala.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.bellaria.laguevietamala.extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra, the type defaults to a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent reply;
		try
		{
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addToMediaStore(item, folder, type) : copyAndRegister(item, folder, type);
			// Reached only after the copy and its media store entry have succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			reply = new Intent(BROADCAST_ERROR);
			reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Every category on a broadcast must appear in a receiver's filter, so receivers of these
		// broadcasts have to declare CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Local broadcasts reach only receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * From Android 10 the media store makes the file in the public directory of the sound type;
	 * the track is then copied into it through its content Uri.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		ContentValues values = describe(item, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(item));
		// Places the new file in the type's directory, e.g. Environment.DIRECTORY_ALARMS for
		// TYPE_ALARM.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
		// Opened first, so a track that can't be fetched leaves no empty entry behind.
		try (InputStream in = open(item, folder))
		{
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null Uri means the provider refused the row; this is reported as an IOException.
			if (uri == null)
				throw new IOException("Unable to add " + fileName(item) + " to the media store");
			try (OutputStream out = getContentResolver().openOutputStream(uri))
			{
				copy(in, out);
			}
			return uri;
		}
	}

	/**
	 * Before Android 10 the track is copied into the public directory of the sound type and the
	 * file registered by its path, replacing an earlier entry for the same file.
	 */
	private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException
	{
		File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
		// mkdirs runs only when the directory is missing, so a false result means it could not be
		// made.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to create " + dir);
		// The same track always gets the same name, so FileOutputStream overwrites an earlier
		// copy.
		File file = new File(dir, fileName(item));
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			copy(in, out);
		}

		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Old rows for this path are deleted first, so setting the same track again leaves one row
		// rather than a duplicate.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = describe(item, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null)
			throw new IOException("Unable to add " + path + " to the media store");
		return uri;
	}

	/**
	 * The media store values for the track as a sound of the type.
	 */
	private static ContentValues describe(AudioItem item, int type)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Guessed from the file extension; it can be null for an unknown extension.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName(item)));
		// Only the flag column of the requested type is set to true.
		values.put(flagOf(type), true);
		return values;
	}

	/**
	 * The name the track's url ends with, e.g. "morning_bell.wav".
	 */
	private static String fileName(AudioItem item)
	{
		// A remote url yields its last path segment; a bare asset name parses as a one-segment
		// relative path and yields itself.
		return Uri.parse(item.url).getLastPathSegment();
	}

	/**
	 * Opens the track: an asset of the folder, or a remote file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// An asset is looked up under folder + "/" + url, e.g. folder "a" and "morning_bell.wav"
		// give "a/morning_bell.wav"; a null or empty folder uses the url alone.
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		// A malformed url throws MalformedURLException, which is an IOException, so it also ends
		// in the ERROR broadcast.
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at end of stream and may fill less than the buffer, so only n bytes are
		// written each time.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	/**
	 * Unknown types fall back to ringtones, the same default as a missing type extra.
	 */
	private static String directoryOf(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;

			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;

			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String flagOf(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;

			case RingtoneManager.TYPE_ALARM:
				return MediaStore.Audio.AudioColumns.IS_ALARM;

			default:
				return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
	}
}
