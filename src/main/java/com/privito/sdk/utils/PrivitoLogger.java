/*
 * Static wrappers over android.util.Log that write every message under one tag, turning a null
 * message into the text "null" through String.valueOf. Debug output is written only when
 * Log.isLoggable reports DEBUG enabled for that tag; the other levels go straight to Log.
 */
package com.privito.sdk.utils;

import android.support.annotation.Nullable;
import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class PrivitoLogger {

    /**
     * Debug logging depends on this tag's level, which isLoggable looks up by name.
     */
    private static final String TAG = "Privito";

    private PrivitoLogger() {
    }

    public static boolean isDebugMode() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void error(@Nullable String message, @Nullable Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }

    public static void error(@Nullable String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void warn(@Nullable String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void info(@Nullable String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(@Nullable String message) {
        if (isDebugMode()) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void debug(@Nullable String message, @Nullable Throwable e) {
        if (isDebugMode()) {
            Log.d(TAG, String.valueOf(message), e);
        }
    }
}
