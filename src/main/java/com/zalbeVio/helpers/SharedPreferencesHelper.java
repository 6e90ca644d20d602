/*
 * Static wrappers over the application's default SharedPreferences. Each save uses commit, which
 * writes to disk before returning, so a caller on the main thread waits for the write.
 */
package com.zalbeVio.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalbeVio.ZalbeVioApplication;

/**
 * The app's settings and session values, in the default preferences of the application context.
 * Keys are used as they are given.
 */
public class SharedPreferencesHelper {

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ZalbeVioApplication.getContext());
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public static void saveBooleanPreference(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key reads as 0.
     */
    public static long getLongPreference(String key) {
        return getSharedPreferences().getLong(key, 0);
    }

    public static void saveLongPreference(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).commit();
    }

    /**
     * A missing key reads as null, which isLoggedIn treats as signed out.
     */
    public static String getStringPreference(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static void saveStringPreference(String key, String value) {
        getSharedPreferences().edit().putString(key, value).commit();
    }

    /**
     * Removing a key that is not present changes nothing.
     */
    public static void removeSharedPreference(String key) {
        getSharedPreferences().edit().remove(key).commit();
    }
}
