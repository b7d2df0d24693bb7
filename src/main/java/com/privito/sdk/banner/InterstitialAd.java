/*
 * Wraps a full-screen ad placement for an activity and adds three load modes: load only, show as
 * soon as loaded, and show after a delay taken from the response. Each load method sets the
 * showOnLoad and showWithDelay flags before the base load starts. handleResponse records the
 * delay, and onAdLoaded then decides when showRunnable runs on a Handler. isShowPending gates that
 * runnable and is cleared on failure or on a tracking event, and pausing the activity cancels a
 * show that is still queued.
 */
package com.privito.sdk.banner;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.utils.PrivitoLogger;

import java.util.List;

public class InterstitialAd extends BannerAd {
    @NonNull
    private final Activity activity;
    private boolean showOnLoad;
    private int delaySeconds;
    private boolean showWithDelay;
    private boolean isShowPending;
    /**
     * Created lazily on the first load that should show, and bound to the looper of the thread
     * that calls onAdLoaded.
     */
    private Handler handler;
    @NonNull
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowPending) {
                // The show is posted to the main looper whatever looper handler uses; the runnable
                // then removes any further queued copies of itself.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialAd.this.showAd();
                    }
                });
                InterstitialAd.this.handler.removeCallbacks(this);
            }
        }
    };

    public InterstitialAd(@NonNull Activity activity,
                          @NonNull String adPlaceId,
                          @Nullable AdEventCallback callback) {
        super(
                activity,
                new BannerConfig(adPlaceId, BannerType.FULLSCREEN),
                callback
        );
        this.activity = activity;
    }

    public InterstitialAd(Activity activity,
                          @NonNull String adPlaceId) {
        this(activity, adPlaceId, null);
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        // A resume that follows a click returns the ad to INITIAL before the base class handles
        // the resume.
        if (state == AdInteraction.CLICK) {
            setState(AdInteraction.INITIAL);
        }
        super.onActivityResumed();
    }

    @Override
    @CallSuper
    @UiThread
    public void onActivityPaused() {
        super.onActivityPaused();
        if (handler != null) {
            // Cancels a queued or delayed show so it does not fire while the activity is paused.
            handler.removeCallbacks(showRunnable);
        }
    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        PrivitoLogger.info("Destroy banner ID: " + bannerConfig.getId());
    }

    @Override
    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        // Clears both flags so that an earlier loadAndShow call does not make this load show
        // itself.
        showOnLoad = false;
        showWithDelay = false;
        super.loadAd();
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAndShow() {
        showOnLoad = true;
        showWithDelay = false;
        super.loadAd();
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAndShowWithDelay() {
        showOnLoad = true;
        showWithDelay = true;
        super.loadAd();
    }

    @Override
    @UiThread
    public void showAd() {
        super.showAd();
    }

    @Override
    @NonNull
    protected MediationAdapterRegistry.AdapterParams createAdapterParams() {
        return new MediationAdapterRegistry.FullScreenAdAdapterParams(
                activity,
                bannerConfig,
                new InterstitialMediationCallback()
        );
    }

    @Override
    protected void handleResponse(@NonNull AdResponse response) {
        // Stored in seconds before the base handling runs; onAdLoaded multiplies it by 1000.
        delaySeconds = response.getShowDelay();
        super.handleResponse(response);
    }

    protected class InterstitialMediationCallback extends BaseBannerAdListener {
        @Override
        public void onAdLoaded(@NonNull MediationCommand command) {
            super.onAdLoaded(command);
            isShowPending = true;
            if (showOnLoad) {
                if (handler == null) {
                    handler = new Handler();
                }
                if (showWithDelay) {
                    // Remaining wait counted from load time. For example, loaded at uptime 10000
                    // ms, now 11500 ms and a delay of 5 s gives 10000 - 11500 + 5000 = 3500 ms. A
                    // result of zero or less means the window has passed, and the ad is not shown.
                    long timeoutMs = loadTimeMillis - SystemClock.uptimeMillis() + delaySeconds * 1000;
                    // A zero delay shows at once, skipping both the handler and the isShowPending
                    // check.
                    if (delaySeconds == 0) {
                        InterstitialAd.this.showAd();
                    } else if (timeoutMs > 0) {
                        handler.postDelayed(showRunnable, timeoutMs);
                    } else {
                        PrivitoLogger.debug("Banner isn't valid. Time for showing is out.");
                    }
                } else {
                    handler.post(showRunnable);
                }
            }
        }

        @Override
        public void onAdFailed(@NonNull MediationCommand command,
                               @NonNull AdapterStatus status) {
            isShowPending = false;
            super.onAdFailed(command, status);
        }

        @Override
        public void onTrackingEvent(@NonNull MediationCommand command,
                                    @NonNull List<String> urls) {
            // A tracking event also cancels a pending show, so showRunnable will no longer call
            // showAd.
            isShowPending = false;
            super.onTrackingEvent(command, urls);
        }
    }
}
