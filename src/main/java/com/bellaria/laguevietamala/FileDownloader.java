/*
 * A client starts the service with an intent holding the source URI, the destination path and a
 * timestamp. The worker then checks for a cancel, opens the connection, and rejects statuses
 * outside 2xx and refused content types. It streams the body into the file and throttles the
 * PROGRESS broadcasts. onStartCommand writes cancels into the cancels map on the main thread, and
 * the worker reads them after each read, so both threads share that map. Each handled outcome ends
 * in a CANCELLED, DOWNLOADED or ERROR broadcast, and a partly written file is deleted on a cancel
 * or an I/O failure.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time on its worker thread and reports each step as a local broadcast
 * that echoes the request's URI, path, cache file name and autoplay extras. A CANCEL arrives in
 * onStartCommand on the main thread, also while the worker downloads, and ends the download of
 * that URI whether it is running or still queued.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.bellaria.laguevietamala.FileDownloader.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys shared by requests and broadcasts; reply() copies the request's values under the
	 * same keys.
	 */
	private static final String EXTRA = "com.bellaria.laguevietamala.extra.";
	private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
	private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
	private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
	private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";

	/**
	 * Time between two PROGRESS broadcasts.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * When each URI's cancel was asked for. A download whose TIMESTAMP is not later is
	 * cancelled, so a cancel never reaches a download requested after it.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	private LocalBroadcastManager broadcaster;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel is recorded
	 * even while the worker is downloading that URI. A cancel with no TIMESTAMP is stamped now, so
	 * it covers every request stamped up to that moment.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null)
				cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// A cancel is queued too, so the service only stops once its start id is handled.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A cancel covers every request stamped at or before it. A cancel at 1200 cancels a request
	 * stamped 1000 but not one stamped 1300.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancels.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * Runs on the single worker thread for one queued intent at a time, so downloads never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel has already done its work in onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// A missing TIMESTAMP reads as 0, so any recorded cancel for the URI covers the request.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			sendError(intent, "Nothing to download");
			return;
		}
		// Cancelled before it began: the cancel entry is used up and no connection is opened.
		if (isCancelled(fromUri, timestamp))
		{
			cancels.remove(fromUri);
			send(BROADCAST_CANCELLED, intent);
			return;
		}
		send(BROADCAST_DOWNLOADING, intent);

		File file = new File(toPath);
		boolean fileStarted = false;
		URLConnection connection = null;
		try
		{
			connection = new URL(fromUri).openConnection();
			// The timeouts are 15 s to connect and 30 s between reads. A stall past either throws
			// an IOException, which ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			// Only an HTTP connection has a status to check; other URL schemes go straight to
			// reading.
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				int code = http.getResponseCode();
				// Any status outside 2xx, including a 3xx the connection did not follow, ends as
				// ERROR before any file is touched.
				if (code < 200 || code > 299)
				{
					sendError(intent, "HTTP " + code + " " + http.getResponseMessage());
					return;
				}
			}

			// "text/html; charset=UTF-8" is compared as "text/html".
			String type = connection.getContentType();
			if (type != null)
			{
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				// The refused types come from an optional list in the request. The match ignores
				// case, so "TEXT/HTML" is refused by "text/html".
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null)
				{
					for (String refused : unacceptable)
					{
						if (type.equalsIgnoreCase(refused))
						{
							sendError(intent, "Unacceptable content type " + type);
							return;
						}
					}
				}
			}

			// 0 when the server gives no length.
			long total = 0;
			// A malformed header is ignored and leaves total at 0.
			String length = connection.getHeaderField("Content-Length");
			if (length != null)
			{
				try
				{
					total = Long.parseLong(length.trim());
				}
				catch (NumberFormatException e)
				{
				}
			}

			// The result of mkdirs is not checked. A directory that can't be made shows up as an
			// IOException from FileOutputStream.
			File directory = file.getParentFile();
			if (directory != null)
				directory.mkdirs();
			long bytes = 0;
			boolean cancelled = false;
			// Opened before fileStarted is set, so a failure here leaves any existing file at
			// toPath alone.
			InputStream in = connection.getInputStream();
			try
			{
				// Set before the file is opened, so if creating or writing it fails, the catch
				// deletes the partial file.
				fileStarted = true;
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					long lastProgress = System.currentTimeMillis();
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// Checked after each read and before writing. A cancel therefore stops the
						// download within one buffer, and the chunk just read is dropped.
						if (isCancelled(fromUri, timestamp))
						{
							cancelled = true;
							break;
						}
						out.write(buffer, 0, count);
						bytes += count;
						long now = System.currentTimeMillis();
						// Sends at most one PROGRESS every 500 ms; the first comes no sooner than
						// 500 ms after reading starts.
						if (now - lastProgress >= PROGRESS_INTERVAL_MS)
						{
							lastProgress = now;
							sendProgress(intent, bytes, total);
						}
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}

			// Cancelled during the download: the entry is used up and the partial file is removed
			// before CANCELLED is sent.
			if (cancelled)
			{
				cancels.remove(fromUri);
				file.delete();
				send(BROADCAST_CANCELLED, intent);
				return;
			}
			// Sends a last PROGRESS with the full byte count, since the throttled loop may have
			// skipped the final chunks.
			sendProgress(intent, bytes, total);
			send(BROADCAST_DOWNLOADED, intent);
		}
		catch (IOException e)
		{
			// Covers malformed URIs, timeouts and file errors. The file is deleted only once
			// fileStarted is set.
			if (fileStarted)
				file.delete();
			// Some IOExceptions carry no message, so the exception's own text is sent instead.
			sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			// Releases the HTTP connection on every path, including the early ERROR returns.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
	}

	/**
	 * A broadcast carrying the request's URI, path, cache file name, timestamp and autoplay
	 * extras.
	 */
	private Intent reply(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// The autoplay intent is added only when the request has one, so a receiver finds no such
		// key otherwise.
		Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null)
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		return intent;
	}

	private void send(String action, Intent request)
	{
		broadcaster.sendBroadcast(reply(action, request));
	}

	private void sendProgress(Intent request, long bytes, long total)
	{
		Intent intent = reply(BROADCAST_PROGRESS, request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		// TOTAL_BYTES is 0 when the server gave no usable Content-Length.
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(Intent request, String message)
	{
		Intent intent = reply(BROADCAST_ERROR, request);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}
}
