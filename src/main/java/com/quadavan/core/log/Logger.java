/*
 * Writes debug, warning and error lines to the Android log, all under the one tag "QuadaVan", so
 * the library's output can be filtered together.
 */
package com.quadavan.core.log;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
public final class Logger {

    private static final String TAG = "QuadaVan";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
