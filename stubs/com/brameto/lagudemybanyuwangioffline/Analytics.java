package com.brameto.lagudemybanyuwangioffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: it logs each event
 * and sends nothing.
 */
public final class Analytics
{
	private Analytics()
	{
	}

	public static void track(String category, String action, String label)
	{
		Log.i("Analytics", category + "/" + action + "/" + label);
	}
}
