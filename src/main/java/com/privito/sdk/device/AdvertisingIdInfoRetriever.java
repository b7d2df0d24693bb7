package com.privito.sdk.device;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

/**
 * Reads the user's choice on ad tracking.
 */
public final class AdvertisingIdInfoRetriever {
    @NonNull
    private final Context context;

    public AdvertisingIdInfoRetriever(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The system's "limit ad tracking" setting; unset counts as not limited.
     */
    public boolean isLimitTrackingEnabled() {
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
    }
}
