/*
 * Builds the track-info lookups on AsyncTask, and TagTask gives the common shape for file tags. A
 * subclass only points a MediaMetadataRetriever at its source and may free that source in close.
 * doInBackground reads the four tags on the worker thread, then releases the retriever and calls
 * close in every case. onPostExecute hands the array to the listener on the main thread.
 */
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
	 * A lookup of a file's tags, which the listener gets on the main thread. A file the retriever
	 * cannot read or reach has no tags: the dialog still opens with the track's own title.
	 */
	abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]>
	{
		private final InfoListener listener;

		TagTask(InfoListener listener)
		{
			this.listener = listener;
		}

		abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

		/**
		 * Called once the tags are read or the reading failed.
		 */
		void close(Params source)
		{
		}

		/**
		 * The four tags the info dialog shows, in the order of InfoListener.onInfo.
		 */
		@Override
		protected String[] doInBackground(Params... params)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				// A source the retriever rejects throws a RuntimeException here, and the catch
				// turns it into four null tags.
				setDataSource(retriever, params[0]);
				return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				// Four null entries keep tags[0] to tags[3] valid for onPostExecute.
				return new String[4];
			}
			finally
			{
				// Frees the retriever's native resources.
				try
				{
					retriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Runs after release whether reading succeeded or not, so a subclass can close
				// whatever setDataSource opened.
				close(params[0]);
			}
		}

		@Override
		protected void onPostExecute(String[] tags)
		{
			listener.onInfo(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
