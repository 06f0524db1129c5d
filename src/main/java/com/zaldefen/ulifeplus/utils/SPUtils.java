/*
 * Wraps one private SharedPreferences file named "ulifeplus". getValue picks the typed getter from
 * the runtime type of the default, setValue picks the putter from the runtime type of the value,
 * and every other type is cast to String. Any call made before init fails on the null sPrefs.
 */
package com.zaldefen.ulifeplus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences. AppLocal calls init once; values are typed by the default passed in.
 */
public class SPUtils {
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("ulifeplus", Context.MODE_PRIVATE);
    }

    public static Object getValue(String key, Object def) {
        if (def instanceof Boolean) {
            // A key stored under a different type than the default's makes SharedPreferences throw
            // ClassCastException.
            return sPrefs.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return sPrefs.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return sPrefs.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            return sPrefs.getFloat(key, (Float) def);
        }
        // A null default lands here too and reads a string; a default of any other type, such as
        // Double, fails the cast.
        return sPrefs.getString(key, (String) def);
    }

    public static void setValue(String key, Object value) {
        SharedPreferences.Editor editor = sPrefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply writes to disk in the background; the new value is readable at once in memory.
        editor.apply();
    }
}
