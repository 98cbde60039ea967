/*
 * Static helpers over a context's default SharedPreferences. Each save calls apply, which updates
 * memory at once and writes to disk in the background. The getters return false, 0 or null for a
 * missing key, so a missing key cannot be told from a stored false or 0.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences of a context; objects are stored as Gson JSON.
 */
public class PreferenceUtils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveInPreferences(Context context, String key, Object value) {
        // A null value is stored as the text null, which reads back as null.
        saveString(context, key, GsonInstance.getInstance().getGson().toJson(value));
    }

    public static <T> T getFromPreferences(Context context, String key, Class<T> type) {
        // fromJson returns null for the null that a missing key gives; stored JSON that does not
        // fit type throws JsonSyntaxException.
        return GsonInstance.getInstance().getGson().fromJson(getString(context, key), type);
    }
}
