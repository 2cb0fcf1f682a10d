/*
 * Reads the player type setting from the app's default shared preferences.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private static final String PLAYER_TYPE_KEY = "player_type";

	private PodcastPreferences()
	{
	}

	// The stored PlayerType name, STREAM by default.
	public static PlayerType getPlayerType(Context context)
	{
		// A stored name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
