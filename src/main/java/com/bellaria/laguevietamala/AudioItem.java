/*
 * A playlist track carrying display text, a url and a Type. The Type decides how the player opens
 * it: an asset is read through the playlist's folder, and anything else is opened by its url. It
 * travels between components as a Parcelable whose fields are written and read back in one fixed
 * order.
 */
package com.bellaria.laguevietamala;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. Two items are equal when all their fields are.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What the url names, from the type strings of the playlist data: an asset in the playlist's
	 * folder, a remote file, a live stream or a link to a stream playlist (.pls or .m3u).
	 */
	public enum Type
	{
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * The type a type string names ("asset", "remote", "stream", "playlist").
		 *
		 * @throws IllegalArgumentException for any other string.
		 */
		public static Type fromName(String name)
		{
			// Trimming and upper-casing with Locale.US makes " stream" match STREAM, and the fixed
			// locale stops a letter such as 'i' from changing under a Turkish default.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String url;
	public String description;
	public String album;
	public String artist;
	public String genre;
	public Type type = Type.ASSET;

	public boolean isRemote()
	{
		// Every non-asset type counts as remote, including streams and playlist links.
		return type != Type.ASSET;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isDownloadable()
	{
		// Only a plain remote file can be downloaded; streams and playlist links cannot.
		return type == Type.REMOTE;
	}

	/**
	 * True when both are null or equal.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * An item with no fields set.
	 */
	public static AudioItem none()
	{
		return new AudioItem();
	}

	/**
	 * The url trimmed and without a trailing '/', so "http://host/live/ " matches "http://host/live".
	 */
	public static String normalizeUrl(String url)
	{
		if (url == null)
			return null;
		String result = url.trim();
		if (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equals(title, other.title) && ObjectUtils.equals(url, other.url)
				&& ObjectUtils.equals(description, other.description) && ObjectUtils.equals(album, other.album)
				&& ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(genre, other.genre)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares, so equal items give equal hashes.
		return Arrays.hashCode(new Object[] { title, url, description, album, artist, genre, type });
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(genre);
		// The enum is written as its name and null stays null; createFromParcel reverses this with
		// valueOf.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			// Fields must be read in the same order that writeToParcel wrote them.
			item.title = in.readString();
			item.url = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.genre = in.readString();
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
