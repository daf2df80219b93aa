/*
 * Each read and write goes through the private file named by NAME, fetched again from the given
 * context on every call; writes use commit, which saves before returning.
 */
package com.we.cjwords.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file.
 */
public class PreferenceHelper {
    private static final String NAME = "cjwords";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        // commit blocks the calling thread until the value is written, so a read straight after it
        // sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /**
     * Empties the preference file: the signed-in user and everything kept for that user.
     */
    public static void clearUserData(Context context) {
        // clear removes every key, not only the user's, so values stored with setBoolean and
        // putInt are removed too.
        prefs(context).edit().clear().commit();
    }
}
