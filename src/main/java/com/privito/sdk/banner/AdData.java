/*
 * Holds one delivered ad as final public fields set once by the constructor. mediationToken and
 * adNetworkId are always given, while html, videoUrl, vast and nativeData may each be null, so a
 * reader checks the one its format uses.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.NativeAdData;

/**
 * An ad the ad server delivered: markup, a video or native fields.
 */
public class AdData {
    @NonNull public final String mediationToken;
    @NonNull public final String adNetworkId;
    @Nullable public final String html;
    @Nullable public final String videoUrl;
    @Nullable public final String vast;
    @Nullable public final NativeAdData nativeData;

    public AdData(@NonNull String mediationToken, @NonNull String adNetworkId, @Nullable String html,
                  @Nullable String videoUrl, @Nullable String vast, @Nullable NativeAdData nativeData) {
        this.mediationToken = mediationToken;
        this.adNetworkId = adNetworkId;
        this.html = html;
        this.videoUrl = videoUrl;
        this.vast = vast;
        this.nativeData = nativeData;
    }
}
