/*
 * A single-value enum naming the only playback route, streaming.
 */
package com.jaldeZo.ostnarutooffline;

/** How tracks reach the player; STREAM plays them from their source, which is 0 in PLAYER_TYPE. */
public enum PlayerType {
	STREAM
}
