/*
 * Reads the player settings from the default shared preferences.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/**
	 * The player type stored by name under PLAYER_TYPE; STREAM when none, or no known one, is.
	 */
	public static PlayerType getPlayerType(Context context) {
		// Compares against each constant's name instead of calling valueOf, so a missing or
		// unknown name falls back to STREAM without an exception.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
