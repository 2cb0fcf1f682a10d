package com.brameto.lagudemybanyuwangioffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad layout empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void load(Activity activity, LinearLayout adLayout)
	{
	}

	public static void reload()
	{
	}
}
