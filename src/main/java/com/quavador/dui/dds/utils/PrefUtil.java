/*
 * Thin wrappers over the app's default SharedPreferences for string and boolean values, plus a
 * first-start flag built on them. Each setter logs the key and value and writes with commit, which
 * stores synchronously on the calling thread.
 */
package com.quavador.dui.dds.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavador.ailog.AILog;

public class PrefUtil {

    private static final String TAG = "PrefUtil";

    public static final String KEY_REMOTE_SERVER = "remote_bus_server";

    public static final String AIOS_SPEAKING_TTSID = "speaking_ttsid";

    public static final String KEY_IS_REMOTE = "is_use_remote_bus_server";


    public static final String KEY_IS_FIRST_START = "IS_FIRST_";

    public static String getString(Context ctx, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return sp.getString(key, defaultValue);
    }

    public static String getString(Context ctx, String key) {
        // Missing keys read as the empty string.
        return getString(ctx, key, "");
    }

    public static void setString(Context ctx, String key, String value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        AILog.d(TAG, key + "->" + value);
        // commit blocks until the value is written, and its boolean result is not checked.
        sp.edit().putString(key, value).commit();

    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        AILog.d(TAG, key + "->" + value);
        sp.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defaultV) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean(key, defaultV);
    }

    public static boolean isVersionFirstStart(Context ctx) {
        // The key is IS_FIRST_1; it reads true until something is stored and then returns whatever
        // setVersionFirstStarted last wrote, so passing false there marks the first start as done.
        return getBoolean(ctx, KEY_IS_FIRST_START + "1", true);
    }

    public static void setVersionFirstStarted(Context ctx, boolean done) {
        setBoolean(ctx, KEY_IS_FIRST_START + "1", done);
    }
}
