/*
 * Static wrappers over android.util.Log; the overloads without a tag use the fixed tag MileVio.
 */
package com.milevio.utils;

import android.util.Log;

public class Debug {

    private static final String TAG = "MileVio";

    public static void d(String tag, String msg) {
        // String.valueOf passes a null message on as the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(Throwable e) {
        Log.w(TAG, e);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        // Logs an empty message followed by the throwable's stack trace.
        Log.e(TAG, "", e);
    }
}
