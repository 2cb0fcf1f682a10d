package com.brameto.lagudemybanyuwangioffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's details from a source of type P in the background and hands them to the
 * listener. A cancelled task hands over nothing (AsyncTask then skips onPostExecute).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]>
{
	public interface Listener
	{
		void onTrackInfo(String title, String album, String artist, String year);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Runs in the background. Returns null, or throws, when the source can't be read.
	 */
	abstract String[] read(P source) throws IOException;

	@Override
	protected String[] doInBackground(P... sources)
	{
		try
		{
			return read(sources[0]);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An unreadable track gives null tags, so the screen falls back to the playlist's title.
	 */
	@Override
	protected void onPostExecute(String[] tags)
	{
		if (tags == null)
			tags = new String[4];
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}

	/**
	 * The title, album, artist and year tags of the source set on the retriever.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}
}
