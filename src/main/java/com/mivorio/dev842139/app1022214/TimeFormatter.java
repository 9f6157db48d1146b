/*
 * Turns milliseconds into a clock string for the player, truncating to whole seconds.
 */
package com.mivorio.dev842139.app1022214;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public class TimeFormatter
{
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 65,000 gives "1:05" and
	 * 3,723,000 gives "1:02:03". Negative times show as "0:00".
	 */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// This is the minute within the hour: 3,723 s is 62 minutes, which % 60 makes 2 beside the
		// hour.
		int minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
