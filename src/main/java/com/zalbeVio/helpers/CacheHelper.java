/*
 * Stores string values by key in a private SharedPreferences file named sp.cache, opened through
 * the application context. set and clear write synchronously with commit, and get returns null for
 * a missing key.
 */
package com.zalbeVio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbeVio.ZalbeVioApplication;

public class CacheHelper {
    private final static String DEFAULT_PREFERENCES = "sp.cache";

    private static SharedPreferences getSharedPreferences() {
        return ZalbeVioApplication.getContext().getSharedPreferences(DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }

    public static void set(String key, String value) {
        getSharedPreferencesEditor().putString(key, value).commit();
    }

    public static String get(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static void clear(String key) {
        // Writes an empty string, then removes the key, each through its own committed editor, so
        // get returns null afterwards.
        getSharedPreferencesEditor().putString(key, "").commit();
        getSharedPreferencesEditor().remove(key).commit();
    }


}
