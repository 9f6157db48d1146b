/*
 * Supplies the remote-URL data source for TrackInfoTask.TagTask's tag reading; the listener goes
 * to the base class.
 */
package com.mivorio.dev842139.app1022214;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web track from its URL.
 */
final class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String>
{
	RemoteTrackInfoTask(InfoListener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		// The variant with headers is the one that takes an http URL rather than a file path.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
