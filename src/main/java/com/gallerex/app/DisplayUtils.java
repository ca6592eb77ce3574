/*
 * Static helpers that read the display width from the context's resources and the adaptive-column
 * switch from the default shared preferences.
 */
package com.gallerex.app;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen measures and display settings.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /// the screen width in pixels
    static int getScreenWidth(Context context) {
        // Follows the current configuration, so the value changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /// the "adaptive_columns" setting of the default preferences, true when unset
    static boolean usesAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }
}
