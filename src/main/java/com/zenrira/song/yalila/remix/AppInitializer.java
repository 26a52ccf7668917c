package com.zenrira.song.yalila.remix;

import android.preference.PreferenceManager;

/**
 * Start-up work that runs once the application has stored its context.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Applies the analytics choice stored as the boolean {@code analytics_opt_out} in the default
     * shared preferences; analytics stays on when nothing is stored.
     */
    static void initialize() {
        boolean optOut = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean("analytics_opt_out", false);
        AndromoApplication.applyAnalyticsPolicy(optOut);
    }
}
