/*
 * Wraps android.util.Log: c logs at info level and the one-argument e at error level under the
 * fixed tag, while the other methods take the caller's tag.
 */
package com.peltetra.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "peltetra";

    public static void c(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
