/*
 * Writes under one tag; e always logs, d only while the static flag is set.
 */
package com.zenratra.utils;

import android.util.Log;

/**
 * Log of the analytics SDK; debug lines are written only after setDebug(true).
 */
public class LogUtils {
    private static final String TAG = "EAS";
    /**
     * Shared by all callers, so one setDebug call switches every d in the process.
     */
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
