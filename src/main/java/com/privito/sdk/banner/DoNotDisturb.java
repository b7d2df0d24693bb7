package com.privito.sdk.banner;

import android.os.SystemClock;

/**
 * A span, counted from the handshake, in which the ad server wants no requests for a place.
 */
public class DoNotDisturb {
    private final long untilMillis;

    public DoNotDisturb(long seconds) {
        untilMillis = SystemClock.elapsedRealtime() + seconds * 1000;
    }

    public boolean isEnabled() {
        return SystemClock.elapsedRealtime() < untilMillis;
    }
}
