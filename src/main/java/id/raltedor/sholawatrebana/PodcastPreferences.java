/*
 * A static helper that can't be instantiated.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;

/**
 * Reads the player preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * STREAM unless a player type is stored.
	 */
	static PlayerType getPlayerType(final Context context) {
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType.
		return PlayerType.valueOf(context
				.getSharedPreferences("id.raltedor.sholawatrebana.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
