package com.brameto.lagudemybanyuwangioffline;

/**
 * A Shoutcast server's status, as its 7.html page gives it.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	int status;
	int currentListeners;
	int listenersLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String name = "";

	private StreamInfo()
	{
	}

	/**
	 * The page's seven fields in its order: current listeners, status (1 when the stream is up),
	 * peak listeners, max listeners, unique listeners, bitrate, song title. Throws
	 * NumberFormatException when a number field is not a number.
	 */
	StreamInfo(String[] fields)
	{
		currentListeners = Integer.parseInt(fields[0].trim());
		status = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		// The page gives no other limit.
		listenersLimit = maxListeners;
		bitrate = Integer.parseInt(fields[5].trim());
		name = fields[6].trim();
	}

	/**
	 * The one instance that stands for no information.
	 */
	static StreamInfo empty()
	{
		return EMPTY;
	}

	/**
	 * The song title; "" when none.
	 */
	String getName()
	{
		return name;
	}
}
