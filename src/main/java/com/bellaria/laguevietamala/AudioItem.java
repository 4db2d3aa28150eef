package com.bellaria.laguevietamala;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be written for real
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	public String title;
	public String url;
	public String description;
	public String album;
	public String artist;
	public String genre;
	public Type type = Type.ASSET;

	public boolean isRemote() { return type != Type.ASSET; }
	public boolean isAsset() { return type == Type.ASSET; }
	public boolean isDownloadable() { return type == Type.REMOTE; }

	public static boolean areSame(AudioItem a, AudioItem b) { return a == b || (a != null && a.equals(b)); }
	public static AudioItem none() { return new AudioItem(); }
	public static String normalizeUrl(String url) { return url; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { }

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
