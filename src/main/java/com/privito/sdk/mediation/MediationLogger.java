/*
 * Log sink that adapters write to at error, warning, debug and info level; any message or
 * exception may be null, and isDebugMode tells whether debug output is wanted.
 */
package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * Log handed to every adapter.
 */
public interface MediationLogger {

    void error(@Nullable String message, @Nullable Exception e);

    void error(@Nullable String message);

    void warn(@Nullable String message);

    void debug(@Nullable String message);

    void debug(@Nullable String message, @Nullable Exception e);

    void info(@Nullable String message);

    boolean isDebugMode();
}
