package com.privito.sdk.mediation;

/**
 * How long an adapter's network may take to load, in milliseconds.
 */
public final class NetworkTimeout {
    public final long millis;

    public NetworkTimeout(long millis) {
        this.millis = millis;
    }
}
