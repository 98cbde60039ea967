/*
 * Static helpers that read and write boolean, int and long values in the application's default
 * SharedPreferences, so callers need no Context of their own.
 */
package com.android.devicecontrol.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.devicecontrol.DeviceControl;

/**
 * The application's default shared preferences.
 */
public class Preferences {

    private static SharedPreferences getPreferences() {
        // Looked up on every call; the framework caches SharedPreferences per file, so every call
        // works on the same instance and in-memory map.
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());
    }

    public static void saveBooleanPreference(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value even before it is saved.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void saveIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static int getIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveLongPreference(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static long getLongPreference(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }
}
