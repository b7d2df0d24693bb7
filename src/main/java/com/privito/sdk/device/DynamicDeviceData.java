/*
 * Immutable holder of the per-request device facts read by DeviceInfo.getDynamicData. Its
 * constructor is package-private, so only code in the device package can create one. Location and
 * carrier are null when unknown, orientation is "landscape" or "portrait", and connection type is
 * "none", "wifi" or "mobile".
 */
package com.privito.sdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.network.MobileOperatorParams;
import com.privito.sdk.network.VisitorLocation;

/**
 * Device facts read anew for each request.
 */
public final class DynamicDeviceData {
    @Nullable private final VisitorLocation location;
    @Nullable private final MobileOperatorParams carrierParams;
    @NonNull private final String orientation;
    @NonNull private final String connectionType;

    DynamicDeviceData(@Nullable VisitorLocation location, @Nullable MobileOperatorParams carrierParams,
                      @NonNull String orientation, @NonNull String connectionType) {
        this.location = location;
        this.carrierParams = carrierParams;
        this.orientation = orientation;
        this.connectionType = connectionType;
    }

    @Nullable
    public VisitorLocation getLocation() {
        return location;
    }

    @Nullable
    public MobileOperatorParams getCarrierParams() {
        return carrierParams;
    }

    @NonNull
    public String getOrientation() {
        return orientation;
    }

    @NonNull
    public String getConnectionType() {
        return connectionType;
    }
}
