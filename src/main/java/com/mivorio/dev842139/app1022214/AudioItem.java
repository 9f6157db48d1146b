/*
 * Carries one track's identity (type and URI) and its display data between screens and services as
 * a Parcelable. Two items are the same track when type and URI match, as checked by isSameTrack
 * and areSame.
 */
package com.mivorio.dev842139.app1022214;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. For an ASSET, uri is the asset file name inside Playlist.folder; for
 * the other kinds it is the track's URL.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track the track-types arrays name: "asset", "web", "stream" and "podcast". A
	 * PODCAST item is a feed until the playlist manager expands it, and each episode after that.
	 */
	public enum Type
	{
		ASSET, WEB, LIVE_STREAM, PODCAST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	/**
	 * The constructor does not set artist, album or year; they stay null until assigned.
	 */
	public String artist;
	public String album;
	public String year;
	/**
	 * Null only for empty().
	 */
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	protected AudioItem(Parcel in)
	{
		String typeName = in.readString();
		// A null name marks the empty item; an unknown name makes valueOf throw.
		type = typeName != null ? Type.valueOf(typeName) : null;
		// Fields are read in exactly the order writeToParcel writes them, so both methods must
		// change together.
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	/**
	 * Stands for "no track", for example the current item of a service that plays another
	 * playlist. It is the same track as no real one.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(null, "", "", "");
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			// Two nulls count as the same track; a single null does not.
			return a == b;
		}
		return a.isSameTrack(b);
	}

	/**
	 * Tracks are the same when they are of one kind at one address; titles may differ between a
	 * saved and a freshly expanded playlist.
	 */
	public boolean isSameTrack(AudioItem other)
	{
		// TextUtils.equals treats two null URIs as equal. For example, two WEB items with the same
		// URI and different titles are the same track.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * A web file or a podcast episode can be stored in the cache; a live stream never ends, and
	 * an asset is already on the device.
	 */
	public boolean isDownloadable()
	{
		return type == Type.WEB || type == Type.PODCAST;
	}

	public boolean hasWebUri()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A null type is written as a null string, which the Parcel constructor reads back as
		// null.
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
