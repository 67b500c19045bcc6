/*
 * Reads the player mode from the app's default shared preferences, falling back to STREAM when no
 * mode is stored.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, read from the app's default preferences.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerMode
        // constant.
        return PlayerMode.valueOf(mode);
    }
}
