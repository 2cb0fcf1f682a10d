package com.brameto.lagudemybanyuwangioffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web (http or https) or of a file path.
 */
public class UriTrackInfoTask extends TrackInfoTask<String>
{
	public UriTrackInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	@Override
	String[] read(String uri) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		}
		finally
		{
			retriever.release();
		}
	}
}
