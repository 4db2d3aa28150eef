/*
 * Maps each source URI to a CacheItem that records the downloaded file's path and name, its
 * status, the downloaded flag, progress and play position. Setters create the item on first use
 * through item(), while getters return defaults for an unknown URI. getItem hands out a copy, so
 * callers never hold the live item. save and load turn the whole map into one JSON object keyed by
 * URI in the app's private files, and status changes are pushed to statusListener.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by source URI. The cache service changes it on the main thread while the
 * saver and the updater read or change it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String filename, String path, boolean success);
	}

	/**
	 * A shared map with no entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Set from outside; setStatus reads it once into a local and calls it outside the lock.
	 */
	StatusListener statusListener;
	DeleteCallback deleteCallback;

	/**
	 * Insertion-ordered, so save writes entries in the order they were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Takes copies of the other map's entries this one lacks. Entries both maps have are kept as
	 * they are here.
	 */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;
		Map<String, CacheItem> others;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken. The two locks are therefore never held together, so two maps merging into each
		// other cannot deadlock.
		synchronized (other)
		{
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
	}

	public synchronized boolean contains(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	/**
	 * A copy of the uri's item, or an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized String getPath(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item.path : "";
	}

	/**
	 * Also sets the item's file name, the path's last part.
	 */
	public synchronized void setPath(String uri, String path)
	{
		CacheItem item = item(uri);
		if (item != null)
		{
			// Null becomes empty so a File can be built. The name is the part after the last
			// separator, e.g. "/a/b/song.mp3" gives "song.mp3".
			item.path = path != null ? path : "";
			item.filename = new File(item.path).getName();
		}
	}

	/**
	 * A path in the cache directory named after the URI's last segment, with "-1", "-2"... added
	 * before the extension while a file or another item already has it. For example
	 * "http://host/tracks/song.mp3" gives ".../song.mp3", then ".../song-1.mp3".
	 */
	public synchronized String createPath(String uri)
	{
		String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
		if (name == null || name.length() == 0)
			name = "download";
		int dot = name.lastIndexOf('.');
		// The test dot > 0 keeps a leading dot in the base, so ".mp3" gets "-1" after it and
		// becomes ".mp3-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File directory = new File(getDirectory());
		File file = new File(directory, name);
		// Both checks matter: a file on disk may belong to no item yet, and an item may have
		// claimed a path whose file is not written yet.
		for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath(), uri); n++)
			file = new File(directory, base + "-" + n + extension);
		return file.getAbsolutePath();
	}

	private boolean isPathTaken(String path, String uri)
	{
		// Runs only inside createPath's lock, so it reads items directly; the URI's own item never
		// counts against it.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
				return true;
		}
		return false;
	}

	/**
	 * The app's folder on external storage that keeps the downloaded files.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bellaria.laguevietamala/files/audio_cache").getAbsolutePath();
	}

	public synchronized CacheItem.Status getStatus(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * Creates the item when missing. A change of status is reported to statusListener.
	 */
	public void setStatus(String uri, CacheItem.Status status)
	{
		boolean changed = false;
		synchronized (this)
		{
			CacheItem item = item(uri);
			if (item != null && item.status != status)
			{
				item.status = status;
				changed = true;
			}
		}
		// The listener runs after the lock is released, so the map is not locked while it works.
		// The field is read once, so a concurrent reset to null cannot slip in between the check
		// and the call.
		StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(uri, status);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.available;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem item = item(uri);
		if (item != null)
			item.available = downloaded;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = item(uri);
		if (item != null)
			item.progress = progress;
	}

	/**
	 * Only an existing item has a saved position to change.
	 */
	public synchronized void setPosition(String uri, int position)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		if (item != null)
			item.position = position;
	}

	/**
	 * The uri's item, created when missing; null for an empty uri.
	 */
	private CacheItem item(String uri)
	{
		// Empty and null URIs are never stored, so every setter that goes through here silently
		// ignores them.
		if (uri == null || uri.length() == 0)
			return null;
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Writes the map as JSON, one object per URI, to filename in the app's files dir.
	 */
	void save(Context context, String filename) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			// Only the JSON building holds the lock; the file write below runs without it, so
			// other threads can keep using the map.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					JSONObject object = new JSONObject();
					object.put("filename", item.filename);
					object.put("path", item.path);
					object.put("status", item.status.name());
					object.put("downloaded", item.available);
					object.put("progress", item.progress);
					object.put("position", item.position);
					json.put(entry.getKey(), object);
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads a map that save wrote. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			// The whole file is read into memory first, because JSONObject needs the complete
			// text.
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String uri = keys.next();
				JSONObject object = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				// Missing fields fall back to optString's "", false and 0, so a file with fewer
				// fields still loads.
				item.filename = object.optString("filename");
				item.path = object.optString("path");
				// A missing status defaults to NONE. An unknown name makes valueOf throw
				// IllegalArgumentException, which is caught below and turned into IOException like
				// malformed JSON.
				item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
				item.available = object.optBoolean("downloaded");
				item.progress = object.optInt("progress");
				item.position = object.optInt("position");
				// Writes to items directly, since the new map is not shared yet.
				map.items.put(uri, item);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
}
