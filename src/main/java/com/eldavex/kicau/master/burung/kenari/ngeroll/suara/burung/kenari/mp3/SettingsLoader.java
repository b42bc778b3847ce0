package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Loads the app's default settings.
 */
final class SettingsLoader {
    private SettingsLoader() {
    }

    /**
     * Returns how many settings the default shared preferences hold.
     */
    static int load(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getAll().size();
    }
}
