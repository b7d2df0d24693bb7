/*
 * Builds one NativeAd per load call and starts it. The ad's four events are relayed to the app's
 * callback, and its load or failure also goes to the caller's Listener. Only the ad from the
 * latest load stays in loading, so destroy can stop it; the field clears when that ad loads or
 * fails.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.ResponseStatus;

/**
 * Loads a stream's native ads one at a time; the app's callback hears each one's events too.
 */
public class NativeAdSource {

    interface Listener {
        void onAdLoaded(@NonNull NativeAd ad);

        void onAdFailed();
    }

    @NonNull
    private final Context context;
    @NonNull
    private final String adPlaceId;
    @Nullable
    private final AdEventCallback eventCallback;
    @Nullable
    private NativeAd loading;

    public NativeAdSource(@NonNull Context context, @NonNull String adPlaceId, @Nullable AdEventCallback eventCallback) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.eventCallback = eventCallback;
    }

    @UiThread
    void load(@NonNull final Listener listener) {
        // A one-slot array lets the callback, which is created before the ad exists, reach the ad
        // once it is constructed.
        final NativeAd[] ad = new NativeAd[1];
        ad[0] = loading = new NativeAd(context, adPlaceId, null, new AdEventCallback() {
            @Override
            public void onAdLoaded() {
                loading = null;
                if (eventCallback != null) {
                    eventCallback.onAdLoaded();
                }
                // The app's callback hears of the load first, and then the listener receives the
                // ad.
                listener.onAdLoaded(ad[0]);
            }

            @Override
            public void onAdFailed(ResponseStatus status) {
                loading = null;
                // A failed ad is torn down before anyone is told, so the listener never receives
                // it.
                ad[0].onActivityDestroyed();
                if (eventCallback != null) {
                    eventCallback.onAdFailed(status);
                }
                listener.onAdFailed();
            }

            @Override
            public void onAdClosed() {
                if (eventCallback != null) {
                    eventCallback.onAdClosed();
                }
            }

            @Override
            public void onVideoCompleted() {
                if (eventCallback != null) {
                    eventCallback.onVideoCompleted();
                }
            }
        });
        // loading was set by the assignment above, so this starts the new ad.
        loading.loadAd();
    }

    @UiThread
    void destroy() {
        if (loading != null) {
            loading.onActivityDestroyed();
            loading = null;
        }
    }
}
