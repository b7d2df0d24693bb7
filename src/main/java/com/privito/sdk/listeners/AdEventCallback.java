package com.privito.sdk.listeners;

import com.privito.sdk.mediation.ResponseStatus;

/**
 * Tells the app what happened to an ad.
 */
public interface AdEventCallback {

    void onAdLoaded();

    void onAdFailed(ResponseStatus status);

    void onAdClosed();

    void onVideoCompleted();
}
