/*
 * Reads the podcast player type by name from a private preferences file.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast settings, kept in their own preferences file.
 */
public class PodcastPreferences
{
	private static final String PREFS_NAME = "com.mivorio.dev842139.app1022214.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/**
	 * Streaming unless another player type was stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored value is a PlayerType name; when nothing is stored, the STREAM name is
		// parsed.
		return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
