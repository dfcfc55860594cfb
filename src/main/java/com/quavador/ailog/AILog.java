/*
 * Static wrappers that hand the tag, message and optional throwable straight to the matching
 * android.util.Log method. One extra info overload turns byte-array arguments into text first.
 */
package com.quavador.ailog;

import android.util.Log;

/**
 * The SDK's log front: every level goes to android.util.Log under the caller's tag.
 */
public class AILog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs a bus call: the method followed by each argument as text.
     */
    public static void i(String tag, String method, byte[]... args) {
        // String.valueOf turns a null method into the text "null" instead of throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(method));
        // A caller that passes an explicit null array gets only the method logged.
        if (args != null) {
            for (byte[] arg : args) {
                // Each part is decoded with the platform default charset; for example, method
                // "call" with the byte parts "a" and "b" logs "call a b".
                sb.append(' ').append(arg == null ? "null" : new String(arg));
            }
        }
        Log.i(tag, sb.toString());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }
}
