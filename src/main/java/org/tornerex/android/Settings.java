/*
 * Keeps one process-wide handle on the default shared preferences of whichever context
 * setApplication receives, and reads or writes string and boolean values by key through it.
 * setApplication has to run before any get or set, because each of them dereferences the shared
 * field directly.
 */
package org.tornerex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static store over the application's default shared preferences, the same file that the
 * preference screens read and write.
 */
public class Settings {

    /**
     * Stays null until setApplication runs; hasApplication reports exactly this.
     */
    static SharedPreferences preferences = null;

    public static void setApplication(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasApplication() {
        return preferences != null;
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static boolean getBoolean(String key) {
        // A missing key and a stored false both come back as false.
        return preferences.getBoolean(key, false);
    }

    public static void set(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void set(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
