package com.mivorio.dev842139.app1022214;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup. The audio screen keeps the running one in pendingTask, so that cancelling
 * the progress dialog cancels it; a cancelled task reports nothing. Params is where the track is
 * read from, Result what the lookup found.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Receives the tags of a file. A tag the file lacks is null.
	 */
	interface InfoListener
	{
		void onInfo(String title, String artist, String album, String year);
	}

	/**
	 * The four tags the info dialog shows, in the order of InfoListener.onInfo, from a retriever
	 * whose data source is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	/**
	 * Frees the retriever's native resources once the tags are read.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
}
