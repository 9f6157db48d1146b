package com.mivorio.dev842139.app1022214;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web track from its URL.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, String[]>
{
	private final InfoListener listener;

	RemoteTrackInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The variant with headers is the one that takes an http URL rather than a file path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException runtimeexception)
		{
			// Unreachable or unreadable: no tags, and the dialog still opens with the track's own
			// title.
			runtimeexception.printStackTrace();
			return new String[4];
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
