package com.mivorio.dev842139.app1022214;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its AssetFileDescriptor, which it closes when done.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
	private final InfoListener listener;

	AssetTrackInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The asset is stored uncompressed inside the package, so the descriptor is the package
			// file with the asset's offset and length.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException runtimeexception)
		{
			// A file the retriever cannot read has no tags: the dialog still opens with the
			// track's own title.
			runtimeexception.printStackTrace();
			return new String[4];
		}
		finally
		{
			release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
