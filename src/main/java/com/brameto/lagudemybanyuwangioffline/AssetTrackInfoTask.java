package com.brameto.lagudemybanyuwangioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened by the screen; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	@Override
	String[] read(AssetFileDescriptor fd) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		finally
		{
			retriever.release();
			fd.close();
		}
	}
}
