/*
 * Holds AudioItem tracks and the index of the current one, and moves through them in sequential or
 * shuffled order under a repeat mode. PlaylistBuilder makes a Playlist from parallel track arrays
 * and replaces .pls or .m3u links with the streams fetched from them. Another thread can cancel
 * it. Store writes a Playlist as JSON and reads it back, and the Playlist(Store, Context)
 * constructor copies what a Store holds. currentIndex is -1 or a valid index whenever it is read
 * through the getters, and next and previous step through the list that order() returns.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a playlist, with its play order, modes and current track.
 */
public class Playlist
{
	/**
	 * ONE_TRACK and ALL_TRACKS change only the AUTOMATIC advance in next(); a MANUAL advance
	 * always wraps.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RefreshMode { AUTOMATIC }
	/**
	 * MANUAL is the user's next, AUTOMATIC the end of a track.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Shared by every shuffle() call on every playlist.
	 */
	private static final Random random = new Random();

	/**
	 * currentIndex and shuffleOrder are indices into this list, so removing tracks can leave them
	 * stale. order() and the getters cope with that.
	 */
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A permutation of the item indices, the play order in SHUFFLE mode.
	 */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
	/**
	 * Store does not save this field and the Store constructor does not copy it, so a loaded
	 * playlist starts Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * The builder's path, e.g. "Audio600804/playlist_1041903_875146_600804".
	 */
	public String id;
	/**
	 * The builder's origin by name.
	 */
	public String source;
	/**
	 * The class name of the activity the playlist belongs to.
	 */
	public String owner;
	/**
	 * The asset folder: the first segment of the id.
	 */
	public String folder;
	/**
	 * True when the tracks it was built from name a stream-playlist link.
	 */
	public boolean expandable;
	/**
	 * The same as id, kept through expanding, saving and loading.
	 */
	public String saveLoadId;
	public int version;
	/**
	 * Copied from the builder, then saved and loaded as they are.
	 */
	public String playlistId;
	public String masterId;
	public String folderId;
	public String intervalId;

	/**
	 * -1 means no current track. It can go stale when items shrink, so reads go through
	 * getCurrentIndex.
	 */
	private int currentIndex = -1;

	public Playlist()
	{
	}

	/**
	 * The playlist a store has loaded.
	 */
	public Playlist(Store store, Context context)
	{
		Playlist loaded = store.playlist;
		// A new list, so adding or removing tracks here leaves the store's list alone. The
		// AudioItem objects themselves are shared.
		items = new ArrayList<AudioItem>(loaded.items);
		// The list is shared, not copied. shuffle() assigns a new list rather than reordering this
		// one, so the store's order does not change.
		shuffleOrder = loaded.shuffleOrder;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		refreshMode = loaded.refreshMode;
		id = loaded.id;
		source = loaded.source;
		owner = loaded.owner;
		folder = loaded.folder;
		expandable = loaded.expandable;
		saveLoadId = loaded.saveLoadId;
		version = loaded.version;
		playlistId = loaded.playlistId;
		masterId = loaded.masterId;
		folderId = loaded.folderId;
		intervalId = loaded.intervalId;
		// Copied without checks; getCurrentIndex checks it against items when it is read.
		currentIndex = loaded.currentIndex;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// False when there is no current track, because -1 is never a valid index.
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * @return The index of the current track, or -1 when there is none.
	 */
	public int getCurrentIndex()
	{
		// A stale index past the end of a shrunken list reads as -1.
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	/**
	 * Makes the track at index current; an invalid index leaves no current track.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(getCurrentIndex());
	}

	/**
	 * @return The url of the item at index, the key the cache keeps its file and position under.
	 */
	public String getItemKey(int index)
	{
		// Null for an invalid index, or for an item whose url is null.
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * @return True when other is the same playlist, perhaps loaded or expanded again: the same id.
	 */
	public boolean isSameAs(Playlist other)
	{
		// Two playlists that both have a null id count as the same.
		return other != null && ObjectUtils.equals(id, other.id);
	}

	/**
	 * Moves to the next track in play order (shuffleOrder in SHUFFLE mode). With no current track
	 * it goes to the first. MANUAL always moves, wrapping at the end. AUTOMATIC stays on the track
	 * in ONE_TRACK mode, wraps in ALL_TRACKS mode, and in OFF mode stops at the end.
	 *
	 * @return False when the playlist is empty, or at the end with AUTOMATIC in OFF mode (the
	 *         current track then stays as it is).
	 */
	public boolean next(AdvanceMode mode)
	{
		int count = items.size();
		if (count == 0)
			return false;
		List<Integer> order = order();
		// With no current track, indexOf(-1) finds nothing and gives -1.
		int position = order.indexOf(getCurrentIndex());
		if (position == -1)
		{
			// The first in play order, which in SHUFFLE mode need not be index 0.
			currentIndex = order.get(0);
			return true;
		}
		// Example with order [2,0,1] and current 1, at position 2 of 3: AUTOMATIC in OFF mode
		// returns false, while MANUAL goes to (2+1)%3 = 0 and so to index 2.
		if (mode == AdvanceMode.AUTOMATIC)
		{
			// The track stays current and true is returned, so the same track plays again.
			if (repeatMode == RepeatMode.ONE_TRACK)
				return true;
			if (repeatMode == RepeatMode.OFF && position == count - 1)
				return false;
		}
		// Wraps to the start, as in ALL_TRACKS mode and on every MANUAL advance.
		currentIndex = order.get((position + 1) % count);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last. With no
	 * current track it goes to the first.
	 *
	 * @return False only when the playlist is empty.
	 */
	public boolean previous()
	{
		int count = items.size();
		if (count == 0)
			return false;
		List<Integer> order = order();
		int position = order.indexOf(getCurrentIndex());
		if (position == -1)
			currentIndex = order.get(0);
		else
			currentIndex = order.get((position + count - 1) % count);
		return true;
	}

	/**
	 * Makes a new random shuffleOrder over all the items.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		// Always builds a fresh list over 0..size-1, so the result is a full permutation.
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * The play order: shuffleOrder in SHUFFLE mode (made again if it doesn't fit the items), else
	 * the items in turn.
	 */
	private List<Integer> order()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// Only the size is compared. A shuffle made before tracks were added or removed is
			// replaced, and the shuffleOrder field changes as a side effect of reading the order.
			if (shuffleOrder == null || shuffleOrder.size() != items.size())
				shuffle();
			return shuffleOrder;
		}
		// A new list of 0..size-1 is built on each call in SEQUENTIAL mode.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * @return True when the app's playlist data names a stream-playlist link, so the playlist is
	 *         built by expanding it.
	 */
	public static boolean isExpandable(Context context)
	{
		// True as soon as any entry of the type array names PLAYLIST.
		for (String type : context.getResources().getStringArray(R.array.Audio600804_track_types))
		{
			if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST)
				return true;
		}
		return false;
	}

	/**
	 * Checks that playlists are being compared on the main thread, where the activity and the
	 * player service change them; the playlist manager builds new ones on its worker thread and
	 * hands them over only through the main thread.
	 *
	 * @throws IllegalStateException when called on another thread.
	 */
	public static void checkState()
	{
		// A thread with no looper has a null myLooper(), which differs from the main looper, so it
		// throws too.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are compared on the main thread only");
	}

	/**
	 * Builds a playlist from the app's four track arrays. With Origin.RESOURCES the tracks are
	 * taken as they are; with Origin.EXPANDED (the default) each stream-playlist link is fetched
	 * and replaced by the live streams it lists. A link that can't be fetched or read is left out.
	 */
	public static class PlaylistBuilder
	{
		/**
		 * The chosen value's name() becomes the playlist's source.
		 */
		public enum Origin { RESOURCES, EXPANDED }
		/**
		 * build() moves PREPARING to BUILDING and then BUILT, unless cancel() has set CANCELLED.
		 */
		public enum Status { PREPARING, BUILDING, BUILT, CANCELLED }

		private static final int TIMEOUT_MS = 15000;
		/**
		 * Case-insensitive. "Title2=Morning Show" gives kind "Title", number "2" and value
		 * "Morning Show".
		 */
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

		public String path;
		public Origin origin = Origin.EXPANDED;
		public RefreshMode refreshMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClass;
		public String playlistId;
		public String masterId;
		public String folderId;
		public String intervalId;
		/**
		 * Volatile because isCancelled() reads it without the lock on the building thread while
		 * cancel() writes it from another thread.
		 */
		public volatile Status status = Status.PREPARING;

		/**
		 * 0 for a builder made with the Context constructor.
		 */
		private int version;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * A builder on the main thread; the caller sets the path.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		/**
		 * A builder for a new version of the playlist saved or loaded under saveLoadId, which
		 * becomes its path and so its id.
		 */
		public PlaylistBuilder(String saveLoadId, int version)
		{
			this.path = saveLoadId;
			this.version = version;
		}

		/**
		 * Adds one track per file; the arrays run in parallel.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// titles, descriptions and types must each be at least as long as files, or this
			// throws. Each call appends to the tracks added so far.
			for (int i = 0; i < files.length; i++)
			{
				AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = AudioItem.Type.fromName(types[i]);
				tracks.add(item);
			}
			return this;
		}

		/**
		 * Builds the playlist, fetching stream-playlist links when expanding. A cancel takes effect
		 * between tracks.
		 *
		 * @return The playlist, or null when cancelled.
		 */
		public Playlist build()
		{
			// The check and the set happen under the same lock as cancel(). A cancel before the
			// build starts returns null, and BUILDING can't overwrite a cancel.
			synchronized (this)
			{
				if (status == Status.CANCELLED)
					return null;
				status = Status.BUILDING;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.saveLoadId = path;
			playlist.version = version;
			playlist.source = origin.name();
			playlist.owner = ownerClass;
			// The text before the first "/": "A/b/c" gives "A", and a path with no "/" gives the
			// whole path.
			playlist.folder = path != null ? path.split("/", 2)[0] : null;
			playlist.playlistId = playlistId;
			playlist.masterId = masterId;
			playlist.folderId = folderId;
			playlist.intervalId = intervalId;
			// A mode left null keeps the Playlist's default: AUTOMATIC, SEQUENTIAL or OFF.
			if (refreshMode != null)
				playlist.refreshMode = refreshMode;
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;

			for (AudioItem track : tracks)
			{
				// Checked only between tracks, so a fetch already running finishes before a cancel
				// takes effect.
				if (isCancelled())
					return null;
				if (track.type == AudioItem.Type.PLAYLIST)
				{
					// Set whether or not the link is expanded, so a RESOURCES build still records
					// that it holds links.
					playlist.expandable = true;
					if (origin == Origin.EXPANDED)
					{
						// The fetched streams take the link's place. A fetch that fails gives an
						// empty list, so the link is simply dropped.
						playlist.items.addAll(fetchStreams(track));
						continue;
					}
				}
				// Ordinary tracks, and links in RESOURCES mode, are added as they are.
				playlist.items.add(track);
			}

			// A cancel that arrives during the last track still makes the build return null.
			synchronized (this)
			{
				if (status == Status.CANCELLED)
					return null;
				status = Status.BUILT;
			}
			return playlist;
		}

		/**
		 * Stops the build at its next track. May be called from any thread.
		 */
		public synchronized void cancel()
		{
			status = Status.CANCELLED;
		}

		public boolean isCancelled()
		{
			return status == Status.CANCELLED;
		}

		/**
		 * The live streams a .pls (FileN/TitleN) or .m3u (#EXTINF and url lines) link lists, each
		 * with the link's description; none when the link can't be fetched.
		 */
		private static List<AudioItem> fetchStreams(AudioItem link)
		{
			List<AudioItem> streams = new ArrayList<AudioItem>();
			String text;
			try
			{
				text = fetch(link.url);
			}
			catch (IOException e)
			{
				return streams;
			}

			// Splits on both "\n" and "\r\n" line endings.
			String[] lines = text.split("\r?\n");
			// The TreeMap orders streams by their number: File2 comes before File10, whatever
			// order the lines appear in. Titles only need lookup.
			Map<Integer, String> files = new TreeMap<Integer, String>();
			Map<Integer, String> titles = new HashMap<Integer, String>();
			for (String line : lines)
			{
				Matcher m = PLS_ENTRY.matcher(line.trim());
				if (m.matches())
				{
					Map<Integer, String> map = m.group(1).equalsIgnoreCase("File") ? files : titles;
					// A later entry with the same number replaces an earlier one.
					map.put(Integer.valueOf(m.group(2)), m.group(3).trim());
				}
			}
			// Any FileN entry makes the text a .pls. Only when there is none are the lines read as
			// .m3u.
			if (!files.isEmpty())
			{
				for (Map.Entry<Integer, String> file : files.entrySet())
					streams.add(stream(file.getValue(), titles.get(file.getKey()), link));
			}
			else
			{
				String title = null;
				for (String line : lines)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// "#EXTINF:-1,Radio One" gives "Radio One". The title applies to the next
						// url line only and is then cleared.
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						streams.add(stream(line, title, link));
						title = null;
					}
				}
			}
			return streams;
		}

		private static AudioItem stream(String url, String title, AudioItem link)
		{
			AudioItem item = new AudioItem();
			item.url = url;
			// Falls back to the url when the title is missing or empty.
			item.title = (title != null && title.length() > 0) ? title : url;
			item.description = link.description;
			item.type = AudioItem.Type.STREAM;
			return item;
		}

		private static String fetch(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try
			{
				// Any status other than 200 becomes an IOException, which fetchStreams turns into
				// no streams.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				// Decoded as UTF-8 whatever charset the server declares.
				return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files dir.
	 */
	public static class Store
	{
		/**
		 * load() only sets LOADING, and only when the status is not already CANCELLED, so a cancel
		 * set before loading still stops it.
		 */
		public enum Status { LOADING, FINISHING, CANCELLED, ERROR, SAVED }

		/**
		 * Volatile so that a CANCELLED written on another thread is seen by the loop in load().
		 */
		public volatile Status status;
		/**
		 * The loaded file's lastModified time.
		 */
		public long fileModTime;

		/**
		 * The playlist to save, or the result of the last completed load. It is null for Store()
		 * until a load succeeds.
		 */
		private Playlist playlist;

		/**
		 * A store to load into.
		 */
		public Store()
		{
		}

		/**
		 * A store to save playlist.
		 */
		public Store(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return status == Status.CANCELLED;
		}

		/**
		 * Reads the playlist saved in filename. A cancel (status set to CANCELLED) stops it between
		 * items, and nothing is loaded. The player state is not kept: a loaded playlist starts
		 * Stopped.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it can't be read or isn't a saved playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (status != Status.CANCELLED)
				status = Status.LOADING;
			// A missing file makes FileInputStream throw FileNotFoundException before anything is
			// set.
			File file = context.getFileStreamPath(filename);
			InputStream in = new FileInputStream(file);
			String text;
			try
			{
				fileModTime = file.lastModified();
				text = new String(readAll(in), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}

			try
			{
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					// Returns normally, not with an exception, and leaves playlist as it was.
					if (isCancelled())
						return;
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem();
					// save() leaves out a key whose value is null, because org.json's put with
					// null removes the key. Such fields read back as null here.
					item.title = o.optString("title", null);
					item.url = o.optString("url", null);
					item.description = o.optString("description", null);
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.genre = o.optString("genre", null);
					// An unknown name throws IllegalArgumentException and a missing one throws
					// JSONException; the catch wraps both as IOException.
					item.type = AudioItem.Type.valueOf(o.getString("type"));
					loaded.items.add(item);
				}
				// Optional; when absent the loaded playlist has no shuffleOrder, and order() makes
				// one when it is needed.
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null)
				{
					loaded.shuffleOrder = new ArrayList<Integer>();
					for (int i = 0; i < order.length(); i++)
						loaded.shuffleOrder.add(order.getInt(i));
				}
				// The three modes are required. A missing or unknown value makes the whole load
				// fail.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
				loaded.id = json.optString("id", null);
				loaded.source = json.optString("source", null);
				loaded.owner = json.optString("owner", null);
				loaded.folder = json.optString("folder", null);
				loaded.expandable = json.optBoolean("expandable");
				loaded.saveLoadId = json.optString("saveLoadId", null);
				loaded.version = json.optInt("version");
				loaded.playlistId = json.optString("playlistId", null);
				loaded.masterId = json.optString("masterId", null);
				loaded.folderId = json.optString("folderId", null);
				loaded.intervalId = json.optString("intervalId", null);
				// An index outside the loaded items becomes -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				// The playlist is replaced only after every field has parsed.
				playlist = loaded;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Not a saved playlist: " + filename, e);
			}
		}

		/**
		 * Writes the playlist (items, modes, ids, current index) as JSON.
		 */
		public void save(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject json = new JSONObject();
				JSONArray items = new JSONArray();
				// playlist must be set by Store(Playlist), and each item's type must not be null.
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("url", item.url);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("genre", item.genre);
					o.put("type", item.type.name());
					items.put(o);
				}
				json.put("items", items);
				// Left out when null, so load() also leaves it null.
				if (playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("refreshMode", playlist.refreshMode.name());
				json.put("id", playlist.id);
				json.put("source", playlist.source);
				json.put("owner", playlist.owner);
				json.put("folder", playlist.folder);
				json.put("expandable", playlist.expandable);
				json.put("saveLoadId", playlist.saveLoadId);
				json.put("version", playlist.version);
				json.put("playlistId", playlist.playlistId);
				json.put("masterId", playlist.masterId);
				json.put("folderId", playlist.folderId);
				json.put("intervalId", playlist.intervalId);
				// Read through getCurrentIndex, so a stale index is saved as -1.
				json.put("currentIndex", playlist.getCurrentIndex());
				// Writes the JSON bytes only; the caller flushes and closes the stream.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Reads until end of stream without closing it; the caller owns the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
