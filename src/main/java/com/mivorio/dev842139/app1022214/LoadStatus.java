/*
 * Running, outcome, error and cancel states for loading, expanding and saving a playlist.
 */
package com.mivorio.dev842139.app1022214;

/**
 * What a playlist manager last did with its playlist. The names are stored in the managers'
 * preferences and sent in their STATUS extra, and read back with valueOf.
 */
public enum LoadStatus
{
	/**
	 * Renaming a constant makes valueOf fail on names already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
