/*
 * The single callback through which a lookup hands back its tags.
 */
package com.mivorio.dev842139.app1022214;

/**
 * Receives a looked-up track's tags; info is null when there are none.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
