package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;

public final class Utils
{
	private Utils()
	{
	}

	public static int getApplicationNameRes(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	// The name from the given string resource, or the application's label when there is none.
	public static String getApplicationName(Context context, int nameRes)
	{
		if (nameRes > 0)
			return context.getString(nameRes);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
