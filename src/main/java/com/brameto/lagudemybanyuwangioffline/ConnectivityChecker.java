package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network. Its Context is handed over with setContext; until
 * then it reports no network.
 */
public final class ConnectivityChecker
{
	private static Context context;

	private ConnectivityChecker()
	{
	}

	public static void setContext(Context c)
	{
		context = c.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork()
	{
		if (context == null)
			return null;

		ConnectivityManager manager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	// Whether a network is connected and can pass data.
	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetwork();

		return info != null && info.isConnected();
	}

	// Whether a network is there to connect to.
	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetwork();

		return info != null && info.isAvailable();
	}
}
