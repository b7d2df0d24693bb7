/*
 * Holds the fixed identity of one ad placement: its id, its ad type and an optional size, which
 * the ad classes read back through getters. The two-argument constructor works the size out from
 * the type, so full-screen, video and native placements need not pass one.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.utils.PrivitoLogger;

public class BannerConfig {
    @NonNull
    private final String id;
    @Nullable
    private final BannerSize size;
    private final BannerType type;

    public BannerConfig(@NonNull String id, BannerType type, @Nullable BannerSize size) {
        this.id = id;
        this.size = size;
        this.type = type;
    }

    public BannerConfig(@NonNull String id, BannerType type) {
        this.id = id;
        // Only these three types get the interstitial size; any other type, for example a plain
        // banner, gets a null size, and that is logged.
        if (type == BannerType.FULLSCREEN || type == BannerType.VIDEO || type == BannerType.NATIVE) {
            this.size = BannerSize.BANNER_SIZE_INTERSTITIAL;
        } else {
            this.size = null;
            PrivitoLogger.debug("Empty banner size");
        }
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public BannerSize getSize() {
        return size;
    }

    public BannerType getType() {
        return type;
    }
}
