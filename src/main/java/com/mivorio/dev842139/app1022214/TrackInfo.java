/*
 * Holds three tag strings, any of which may be null.
 */
package com.mivorio.dev842139.app1022214;

/**
 * The tags of a track as the track-info callbacks read them. A callback given null instead has no
 * info.
 */
final class TrackInfo
{
	String artist;
	String album;
	String year;
}
