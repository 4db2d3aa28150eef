package com.bellaria.laguevietamala;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written for real
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RefreshMode { AUTOMATIC }
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
	public AudioService.State playerState = AudioService.State.Stopped;
	public String id;
	public String source;
	public String owner;
	public String folder;
	public boolean expandable;
	public String saveLoadId;
	public int version;
	public String playlistId;
	public String masterId;
	public String folderId;
	public String intervalId;

	public Playlist() { }

	public Playlist(Store store, Context context) { }

	public int size() { return items.size(); }
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	public boolean isCurrentIndex(int index) { return false; }
	public int getCurrentIndex() { return -1; }
	public void setCurrentIndex(int index) { }
	public AudioItem getCurrentItem() { return null; }
	public String getItemKey(int index) { return null; }
	public boolean isSameAs(Playlist other) { return other != null; }
	public boolean next(AdvanceMode mode) { return false; }
	public boolean previous() { return false; }
	public void shuffle() { }

	public static boolean isExpandable(Context context) { return false; }
	public static void checkState() { }

	public static class PlaylistBuilder
	{
		public enum Origin { RESOURCES, EXPANDED }
		public enum Status { PREPARING, BUILDING, BUILT, CANCELLED }

		public String path;
		public Origin origin;
		public RefreshMode refreshMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClass;
		public String playlistId;
		public String masterId;
		public String folderId;
		public String intervalId;
		public volatile Status status = Status.PREPARING;

		public PlaylistBuilder(Context context) { }
		public PlaylistBuilder(String saveLoadId, int version) { }

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return new Playlist(); }
		public void cancel() { }
		public boolean isCancelled() { return false; }
	}

	public static class Store
	{
		public enum Status { LOADING, FINISHING, CANCELLED, ERROR, SAVED }

		public volatile Status status;
		public long fileModTime;

		public Store() { }
		public Store(Playlist playlist) { }

		public boolean isCancelled() { return status == Status.CANCELLED; }
		public void load(Context context, String filename) throws IOException { }
		public void save(DataOutputStream out) throws IOException { }
	}
}
