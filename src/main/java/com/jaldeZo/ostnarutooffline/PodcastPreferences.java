/*
 * Reads the player type from a private preferences file kept only for this value.
 */
package com.jaldeZo.ostnarutooffline;

import android.content.Context;

/** The player type the screens tell the service; stored as a PlayerType name, STREAM when unset. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.jaldeZo.ostnarutooffline.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
