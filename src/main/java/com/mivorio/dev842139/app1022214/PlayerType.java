package com.mivorio.dev842139.app1022214;

/**
 * How podcast episodes are played: streamed from their address. The names are stored in the
 * podcast preferences.
 */
public enum PlayerType
{
	STREAM
}
