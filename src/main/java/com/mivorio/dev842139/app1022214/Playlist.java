/*
 * Holds a list of AudioItem tracks, a current index and an order array, which is the play order
 * when shuffleMode is SHUFFLE; next and previous walk that order, and the repeat mode decides what
 * happens at either end. PlaylistExpander collects tracks from parallel string arrays, replaces
 * podcast feeds with the enclosures of their RSS items, and build() turns the result into a
 * Playlist. PlaylistLoader writes a Playlist to a private JSON file with a time stamp and reads it
 * back, time stamp first. Both helpers keep a volatile state in which CANCELLED is sticky, so
 * interrupted work is never marked finished.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks one screen plays, with the position in them and the play order. A Playlist is shared
 * by the screen and AudioService on the main thread; the playlist managers build new ones on their
 * worker threads (PlaylistExpander, PlaylistLoader) and hand them over.
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * AUTOMATIC: podcast feeds among the tracks are replaced by their episodes as the tracks are
	 * added.
	 */
	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * MANUAL is the user's next; END_OF_TRACK is AudioService moving on when a track has played to
	 * its end, the only case in which ONE_TRACK repeats the track.
	 */
	public enum AdvanceReason
	{
		MANUAL, END_OF_TRACK
	}

	/**
	 * Compared by isSamePlaylist; two playlists with null ids count as the same.
	 */
	public String id;
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String imageUrl;
	/**
	 * The asset folder of the ASSET tracks; null or empty for the root of the assets.
	 */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * toJson does not write this, so a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/**
	 * No method changes this list after construction, so order always has the same length as the
	 * list.
	 */
	private final List<AudioItem> items;
	/**
	 * The shuffled play order: order[position] is a track index. SEQUENTIAL play ignores it.
	 */
	private int[] order;
	/**
	 * False until shuffle() has made an order. The screen may switch shuffleMode on directly, and
	 * the order is then made on the first move.
	 */
	private boolean shuffled;
	/**
	 * -1 for an empty playlist. setCurrentIndex accepts any value, and getItem returns null for
	 * one out of range.
	 */
	private int currentIndex;

	/**
	 * Starts with the identity order: for example, 3 tracks give order {0,1,2} and current index
	 * 0, so an unshuffled playlist plays in list order.
	 */
	private Playlist(List<AudioItem> items)
	{
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * A playlist is shared with AudioService without locks, so it may only be handed over and
	 * changed on the main thread.
	 */
	public static void verifyState()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			throw new IllegalStateException("A playlist is changed off the main thread");
		}
	}

	/**
	 * True when one of the tracks is a podcast feed, which only the playlist manager can expand,
	 * over the network.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		// Only positions present in both arrays are checked, and a podcast entry whose file is not
		// a network URL does not count. An unknown type name makes parseType throw.
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (parseType(types[i]) == AudioItem.Type.PODCAST && URLUtil.isNetworkUrl(files[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the names used in the types arrays to AudioItem.Type; "stream" means a live stream.
	 */
	private static AudioItem.Type parseType(String name)
	{
		if ("asset".equals(name))
		{
			return AudioItem.Type.ASSET;
		}
		if ("web".equals(name))
		{
			return AudioItem.Type.WEB;
		}
		if ("stream".equals(name))
		{
			return AudioItem.Type.LIVE_STREAM;
		}
		if ("podcast".equals(name))
		{
			return AudioItem.Type.PODCAST;
		}
		throw new IllegalArgumentException("Unknown track type " + name);
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Compares ids only, so a rebuilt copy with the same id matches; isSameObject tells such
		// copies apart.
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isSameObject(Playlist other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares element by element, so any two unshuffled playlists of equal length match.
		return other != null && Arrays.equals(order, other.order);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		// The first match wins, so with duplicate tracks the lowest index is returned.
		// AudioItem.isSameTrack decides what counts as the same track.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1 at the end of the list
	 * when the repeat mode is not ALL_TRACKS (the current track stays). ONE_TRACK keeps the track
	 * only when it has ended by itself; a manual next moves on as with OFF.
	 */
	public int next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return -1;
		}
		// When shuffle mode was switched on without shuffle(), the order is made here, starting
		// with the current track.
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled)
		{
			shuffle();
		}
		// Worked example: 3 tracks in sequence with current index 2 give position 3, which is past
		// the end, so OFF returns -1 and ALL_TRACKS wraps to index 0.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		// positionOf returns -1 for an index that is not in the order, such as -1, so the walk
		// then starts at position 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return -1;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index; at the start of the list
	 * only ALL_TRACKS wraps to the last track, otherwise -1 is returned and the current track stays.
	 */
	public int previous()
	{
		if (items.isEmpty())
		{
			return -1;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled)
		{
			shuffle();
		}
		// From current index -1 in sequence, position -2 is below 0, so only ALL_TRACKS moves, and
		// it moves to the last track.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return -1;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Makes a new random play order that starts with the current track, so that shuffling does not
	 * interrupt it and every other track follows once.
	 */
	public void shuffle()
	{
		// With an invalid current index every track goes into rest and is shuffled from position
		// 0; either way order receives exactly size() entries.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != currentIndex)
			{
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		int position = 0;
		if (isValidIndex(currentIndex))
		{
			order[position++] = currentIndex;
		}
		for (Integer index : rest)
		{
			order[position++] = index;
		}
		// Never reset, so turning shuffleMode off and on again reuses the old order.
		shuffled = true;
	}

	private int positionOf(int index)
	{
		// Linear search: order {2,0,1} puts index 0 at position 1. In sequential mode, position
		// and index are the same.
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			for (int position = 0; position < order.length; position++)
			{
				if (order[position] == index)
				{
					return position;
				}
			}
			return -1;
		}
		return index;
	}

	private int indexAt(int position)
	{
		// Inverse of positionOf: order {2,0,1} gives index 2 for position 0.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * A podcast feed among them becomes the feed's episodes, read over HTTP; that is done only by
	 * addTracks on a playlist manager's worker thread, so fromResources is kept for arrays without
	 * feeds. cancel() may come from the main thread at any time.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String artist;
		public String album;
		public String genre;
		public String imageUrl;
		/**
		 * AUTOMATIC is the only value, so every podcast track is expanded.
		 */
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * The screen the playlist belongs to.
		 */
		public String ownerClassName;

		/**
		 * Set only by the (id, title) constructor; build copies it.
		 */
		private String title;
		/**
		 * Filled by addTracks; build copies it, so tracks added later do not reach a playlist
		 * already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * The feed being read, so that cancel() can break off a blocked read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Records the calling screen's class as the owner; id and title stay null until they are
		 * set.
		 */
		public PlaylistExpander(Context context)
		{
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
					res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
		}

		/**
		 * All four arrays are read at the same index, so titles, descriptions and trackTypes must
		 * be at least as long as files. A cancel stops before the next track and leaves the state
		 * CANCELLED, not FINISHED; tracks already added stay in the list.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (isCancelled())
			{
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				AudioItem.Type type = parseType(trackTypes[i]);
				if (type == AudioItem.Type.PODCAST && expandMode == ExpandMode.AUTOMATIC)
				{
					addEpisodes(files[i]);
				} else
				{
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
				}
			}
			if (!isCancelled())
			{
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * A feed that cannot be read adds no episodes; the other tracks are kept.
		 */
		private void addEpisodes(String feedUrl)
		{
			HttpURLConnection conn = null;
			try
			{
				// openConnection does not connect yet; getInputStream below does, so publishing
				// connection first lets cancel() disconnect it.
				conn = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection = conn;
				// A cancel that came before connection was set could not disconnect it.
				if (isCancelled())
				{
					return;
				}
				InputStream in = conn.getInputStream();
				try
				{
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser detect the encoding from the XML
					// declaration.
					parser.setInput(in, null);
					readFeed(parser);
				} finally
				{
					in.close();
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				if (!isCancelled())
				{
					Log.w(TAG, "Podcast feed not read: " + feedUrl, e);
				}
			}
			catch (RuntimeException e)
			{
				// The disconnect of cancel() can break a read in progress in any way.
				if (!isCancelled())
				{
					throw e;
				}
			} finally
			{
				// Cleared before the disconnect so that cancel() no longer sees this connection.
				connection = null;
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}

		/**
		 * Each RSS item with an enclosure is an episode; an item without one has nothing to play.
		 */
		private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			// Tags are collected between an item's start and end tags. A title or description
			// outside an item, such as the channel's own, is ignored; a repeated tag keeps its
			// last value; an episode without title or description is still added, with null text.
			boolean inItem = false;
			String episodeTitle = null, description = null, url = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && !isCancelled())
			{
				if (event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if ("item".equals(name))
					{
						inItem = true;
						// Clears the previous item's values so they cannot leak into this one.
						episodeTitle = description = url = null;
					} else
					if (inItem && "title".equals(name))
					{
						episodeTitle = parser.nextText();
					} else
					if (inItem && "description".equals(name))
					{
						description = parser.nextText();
					} else
					if (inItem && "enclosure".equals(name))
					{
						url = parser.getAttributeValue(null, "url");
					}
				} else
				if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
				{
					inItem = false;
					if (url != null)
					{
						items.add(new AudioItem(AudioItem.Type.PODCAST, url, episodeTitle, description));
					}
				}
				event = parser.next();
			}
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.imageUrl = imageUrl;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The constructor set current index 0, so the first track stays first in the
				// shuffled order.
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			// The state is set before the disconnect, so the exception this causes in addEpisodes
			// is treated as a cancel and is neither logged nor rethrown.
			state = PlaylistLoader.LoaderState.CANCELLED;
			// Read once into a local, because the worker may clear the field at any moment.
			HttpURLConnection conn = connection;
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, stamped with the time of saving, and
	 * reads it back in two steps: open() reads only the time stamp, so that a playlist too old to
	 * use is never parsed, and load() the playlist itself. A file that holds no time stamp is not
	 * a saved playlist: open() then ends as failed.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Set to CANCELLED from the main thread by the playlist managers.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file read by open() was saved, in ms since the epoch.
		 */
		public long timestamp;

		/**
		 * The playlist that save writes; null for a loader made only to open and load.
		 */
		private final Playlist playlist;
		/**
		 * Remembered by open for use by load, so load must follow open.
		 */
		private String filename;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Stops at the first timestamp key and skips the keys before it. A file without the key,
		 * such as an empty object, ends FAILED without an exception, so callers check isFailed. A
		 * missing file throws the FileNotFoundException from openFileInput.
		 */
		public void open(Context context, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = LoaderState.RUNNING;
			this.filename = filename;
			boolean found = false;
			JsonReader reader = null;
			try
			{
				reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				reader.beginObject();
				while (reader.hasNext() && !found)
				{
					if ("timestamp".equals(reader.nextName()))
					{
						timestamp = reader.nextLong();
						found = true;
					} else
					{
						reader.skipValue();
					}
				}
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			catch (RuntimeException e)
			{
				// JsonReader reports a value of the wrong kind this way.
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist: " + filename, e);
			} finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			finish(found);
		}

		/**
		 * Reads the playlist of the file that open() found.
		 */
		public Playlist load(Context context) throws IOException
		{
			// Reads the whole file again, because open read only up to the time stamp. Text that
			// is not a valid saved playlist becomes an IOException and leaves the state FAILED.
			if (isCancelled())
			{
				return null;
			}
			state = LoaderState.RUNNING;
			try
			{
				Playlist result = fromJson(new JSONObject(readText(context, filename)));
				finish(true);
				return result;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist: " + filename, e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			OutputStream out = null;
			try
			{
				// The JSON is built before the file is opened, so a JSONException leaves an
				// existing file untouched.
				byte[] data = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
				// MODE_PRIVATE replaces any earlier file of the same name.
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(data);
				finish(true);
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			} finally
			{
				if (out != null)
				{
					out.close();
				}
			}
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		/**
		 * A cancel that arrived meanwhile stays.
		 */
		private void finish(boolean ok)
		{
			// CANCELLED is never overwritten, so a finished step that was cancelled meanwhile
			// still reads as cancelled.
			if (!isCancelled())
			{
				state = ok ? LoaderState.FINISHED : LoaderState.FAILED;
			}
		}

		/**
		 * Decodes only after all bytes are read, so a multi-byte character split across two reads
		 * stays whole.
		 */
		private static String readText(Context context, String filename) throws IOException
		{
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally
			{
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
		{
			// JSONObject.put with a null value adds no key, and fromJson's optString(name, null)
			// then reads the value back as null.
			JSONObject json = new JSONObject();
			// First, so that open() finds it without reading the tracks.
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("artist", playlist.artist);
			json.put("album", playlist.album);
			json.put("genre", playlist.genre);
			json.put("imageUrl", playlist.imageUrl);
			json.put("folder", playlist.folder);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int index : playlist.order)
			{
				order.put(index);
			}
			json.put("order", order);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject track = new JSONObject();
				track.put("type", item.type.name());
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		/**
		 * A missing tracks, repeatMode, shuffleMode, currentIndex or order entry throws
		 * JSONException, which load turns into an IOException.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), track.optString("uri", null),
						track.optString("title", null), track.optString("description", null));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.genre = json.optString("genre", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.folder = json.optString("folder", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			// A playlist saved as shuffled keeps its saved order instead of being shuffled again
			// on the next move.
			playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
			JSONArray order = json.getJSONArray("order");
			// Copies only as far as both lengths reach; any extra positions keep the identity
			// order from the constructor.
			for (int i = 0; i < order.length() && i < playlist.order.length; i++)
			{
				playlist.order[i] = order.getInt(i);
			}
			return playlist;
		}
	}
}
