/*
 * Each method forwards to the android.util.Log method of the same level.
 */
package com.ralnotor.reader.utils;

import android.util.Log;

/**
 * The app's log. It hands every message on to android.util.Log and reads no settings, since
 * Config logs through it while it loads.
 */
public class RALNOTORLogger {

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
