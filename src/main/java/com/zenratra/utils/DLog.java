/*
 * Writes to logcat under one tag; d and e always log, and isDebug only reports whether the tag is
 * loggable at DEBUG.
 */
package com.zenratra.utils;

import android.util.Log;

/**
 * Log of the storage and auth SDKs; callers ask isDebug() before building a message.
 */
public class DLog {
    private static final String TAG = "YiFans";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
