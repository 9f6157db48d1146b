/*
 * Gives TrackInfoTask.TagTask the two steps it needs for a bundled track: pointing a
 * MediaMetadataRetriever at the asset's byte range, and closing the descriptor once the tags are
 * read.
 */
package com.mivorio.dev842139.app1022214;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its AssetFileDescriptor, which it closes when done.
 */
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(InfoListener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
	{
		// The asset is stored uncompressed inside the package, so the descriptor is the package
		// file with the asset's offset and length.
		retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	}

	@Override
	void close(AssetFileDescriptor descriptor)
	{
		// A failed close is printed and not rethrown, so close never throws to its caller.
		try
		{
			descriptor.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
