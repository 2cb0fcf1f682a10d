package com.brameto.lagudemybanyuwangioffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's Shoutcast server. A server that can't be reached, or
 * a page that is not a status page, gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	public interface Listener
	{
		void onStreamInfo(StreamInfo info);
	}

	private final Listener listener;

	public StreamInfoTask(Listener listener)
	{
		super(null);
		this.listener = listener;
	}

	/**
	 * Returns the fields of http://host:port/7.html, the song title (which may hold commas) last.
	 */
	@Override
	String[] read(String streamUri) throws IOException
	{
		URL stream = new URL(streamUri);
		HttpURLConnection connection = (HttpURLConnection)new URL("http", stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		// The server answers clients that are not browsers with the stream instead of the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; )
				page.append(line);
			// <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
			return page.toString().replaceAll("<[^>]*>", "").split(",", 7);
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String[] fields)
	{
		StreamInfo info = StreamInfo.empty();
		if (fields != null && fields.length == 7)
		{
			try
			{
				info = new StreamInfo(fields);
			}
			catch (NumberFormatException e)
			{
				// Not a status page: the empty info.
			}
		}
		listener.onStreamInfo(info);
	}
}
