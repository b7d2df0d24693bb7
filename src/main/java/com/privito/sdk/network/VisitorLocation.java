/*
 * Latitude and longitude as boxed Doubles, so either can be null when that coordinate is not
 * known.
 */
package com.privito.sdk.network;

import android.support.annotation.Nullable;

/**
 * The device's last known coordinates.
 */
public final class VisitorLocation {
    @Nullable public final Double latitude;
    @Nullable public final Double longitude;

    public VisitorLocation(@Nullable Double latitude, @Nullable Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
