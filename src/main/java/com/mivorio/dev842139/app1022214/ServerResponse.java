/*
 * Holds one reading of a stream server's status page as immutable figures plus the song title.
 */
package com.mivorio.dev842139.app1022214;

/**
 * The figures of a stream server's status page, in the order the page gives them. empty() stands
 * for "no figures": it is one shared instance, compared by reference.
 */
final class ServerResponse
{
	/**
	 * All figures are 0, so the empty reading also reports the server as offline.
	 */
	private static final ServerResponse EMPTY = new ServerResponse(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the server is offline. */
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/**
	 * The arguments follow the page's order: current listeners, status, peak, max, unique,
	 * bitrate, then the title.
	 */
	ServerResponse(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ServerResponse empty()
	{
		return EMPTY;
	}

	/**
	 * Never null; "" when the server names no song.
	 */
	String getSongTitle()
	{
		return songTitle;
	}
}
