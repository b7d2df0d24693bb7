package com.privito.sdk.banner;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The key the ad server hands out for a place, valid for a lifetime counted from its arrival.
 */
public class Handshake {
    @Nullable
    private volatile String key;
    private volatile long expiresAtMillis;

    public Handshake(@NonNull String key, long lifetimeSeconds) {
        this.key = key;
        this.expiresAtMillis = SystemClock.elapsedRealtime() + lifetimeSeconds * 1000;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() >= expiresAtMillis;
    }

    public boolean isValid() {
        return key != null && !key.isEmpty() && !isExpired();
    }

    /**
     * Drops the key, so the next request asks for a new handshake.
     */
    public void reset() {
        key = null;
        expiresAtMillis = 0;
    }
}
