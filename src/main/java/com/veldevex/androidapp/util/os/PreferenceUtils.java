/*
 * Static wrappers that read and write typed values in one app-private shared preferences file,
 * which is reopened by name on every call. Each put opens an editor, sets one key and commits
 * before returning. Each get returns the caller's default when the key is absent. Keys are shared
 * across types, so a key written with one type must be read with the matching getter.
 */
package com.veldevex.androidapp.util.os;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceUtils {

    /**
     * File name used by every method here. Values stored under it are kept apart from the session
     * file that SessionManager opens.
     */
    private static final String PRIVATE_SHARED_PREFERENCE = "PRIVATE_SHARED_PREFERENCE";

    public static void putIntInPrivateDefaultSharedPreference(String key, int value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // commit blocks until the write is finished; its boolean result is not passed back to the
        // caller.
        sharedPref.edit().putInt(key, value).commit();
    }

    public static int getIntInPrivateDefaultSharedPreference(String key, int defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // The default is returned only for a missing key; a key stored with another type throws
        // ClassCastException instead.
        return sharedPref.getInt(key, defValue);
    }

    public static void putBooleanInPrivateDefaultSharedPreference(
            String key, boolean value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanInPrivateDefaultSharedPreference(
            String key, boolean defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defValue);
    }

    /**
     * Takes an int that is widened to float when stored, so 7 reads back as 7.0f through the float
     * getter. Ints beyond 16777216 in magnitude may read back as a nearby float; for example,
     * 16777217 reads back as 16777216.0f.
     */
    public static void putFloatInPrivateDefaultSharedPreference(
            String key, int value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        sharedPref.edit().putFloat(key, value).commit();
    }

    public static float getFloatInPrivateDefaultSharedPreference(String key, float defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPref.getFloat(key, defValue);
    }

    public static void putStringInPrivateDefaultSharedPreference(
            String key, String value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, value).commit();
    }

    public static String getStringInPrivateDefaultSharedPreference(
            String key, String defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // DeviceUtils passes null as the default, so an absent device ID comes back as null.
        return sharedPref.getString(key, defValue);
    }

    public static void putLongInPrivateDefaultSharedPreference(
            String key, long value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        sharedPref.edit().putLong(key, value).commit();
    }

    public static long getLongInPrivateDefaultSharedPreference(String key, long defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, defValue);
    }

    public static void putStringSetInPrivateDefaultSharedPreference(
            String key, Set<String> value, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // The set is stored as a whole and replaces any earlier set under the key.
        sharedPref.edit().putStringSet(key, value).commit();
    }

    public static Set<String> getStringSetInPrivateDefaultSharedPreference(
            String key, Set<String> defValue, Context applicationContext) {
        SharedPreferences sharedPref = applicationContext
                .getSharedPreferences(
                PRIVATE_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPref.getStringSet(key, defValue);
    }

}
