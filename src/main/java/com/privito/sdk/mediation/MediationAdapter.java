package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.NativeAdView;

/**
 * One network's ad for one command: loads it, then shows it when asked.
 */
public interface MediationAdapter {

    @UiThread
    void load();

    @UiThread
    void show();

    boolean isReady();

    /**
     * Fills the view with a native ad; adapters of other formats leave it as it is.
     */
    @UiThread
    void renderNativeAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker,
                            @NonNull ImpressionOptions impressionOptions);

    @UiThread
    void onResume();

    @UiThread
    void onPause();

    @UiThread
    void destroy();
}
