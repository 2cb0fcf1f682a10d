package com.brameto.lagudemybanyuwangioffline;

/**
 * How tracks are played. STREAM plays each track from its source as it arrives.
 */
public enum PlayerType
{
	STREAM
}
