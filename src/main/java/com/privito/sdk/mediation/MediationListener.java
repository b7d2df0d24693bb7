package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * What an adapter reports while it loads and shows its ad.
 */
public interface MediationListener {

    void onStartLoad(@NonNull NetworkTimeout networkTimeout);

    void onBannerLoaded();

    void onFailedToLoad(@NonNull AdapterStatus adapterStatus);

    void onVideoComplete();

    void onBannerClicked();

    void onBannerClicked(@NonNull List<String> callbackUrls);

    void onBannerShow();

    void onBannerShow(@NonNull List<String> callbackUrls);

    void onBannerClose();
}
