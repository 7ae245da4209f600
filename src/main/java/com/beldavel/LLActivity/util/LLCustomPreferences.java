/*
 * Static helpers read and write string and string-set values in one private preferences file of
 * the application, opening it again from the given context on each call. Writes go through apply,
 * so the new value is in memory at once and a read right after sees it, while the disk write
 * happens in the background.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Values kept across launches in the application's private shared preferences.
 */
public class LLCustomPreferences {
    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * @return a copy that the caller may change; the stored set changes only through putStringSet.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> value = getPreferences(context).getStringSet(key, defaultValue);
        // Null only when the key is missing and the default is null; otherwise the copy keeps the
        // set that SharedPreferences holds from being changed by the caller.
        return value != null ? new HashSet<>(value) : null;
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        // Copies before storing, so later changes to the caller's set don't reach the preferences;
        // value must not be null, since the copy constructor throws on null.
        getPreferences(context).edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
