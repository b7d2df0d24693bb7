/*
 * A standard banner that loads through BannerAd into the given container and adds an auto-refresh
 * timer. RefreshScheduler keeps enabled, shown and paused flags. Each change to a flag re-checks
 * whether one delayed refresh should be pending on its Handler. When that delay fires, a new ad is
 * requested only if the container is visible. Showing needs the activity resumed and the container
 * visible. A shown ad, a failed response or an adapter failure starts the timer. Adapter callbacks
 * switch to the UI thread with runOnUiThread before they show an ad or touch the scheduler.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.utils.PrivitoLogger;

import java.util.List;

public class StandardAd extends BannerAd {

    @NonNull
    private final Activity activity;
    @NonNull
    private final RefreshScheduler refreshScheduler;

    @NonNull
    private final ViewGroup container;

    /**
     * Whether the host activity is currently resumed.
     */
    private boolean resumed;

    /**
     * @param activity host activity
     * @param container  container to put banner into
     * @param adPlaceId  id of current placement
     */
    public StandardAd(@NonNull final Activity activity,
                      @NonNull final ViewGroup container,
                      @NonNull final String adPlaceId) {
        // Defaults to the 320x50 size and no event callback.
        this(activity, container, adPlaceId, BannerSize.BANNER_SIZE_320x50, null);
    }

    public StandardAd(@NonNull final Activity activity,
                      @NonNull final ViewGroup container,
                      @NonNull final String adPlaceId,
                      @Nullable final AdEventCallback callback) {
        this(activity, container, adPlaceId, BannerSize.BANNER_SIZE_320x50, callback);
    }
    /**
     * @param activity host activity
     * @param container  container to put banner into
     * @param adPlaceId  id of current placement
     * @param bannerSize desired bannerSize
     */
    public StandardAd(@NonNull final Activity activity,
                      @NonNull final ViewGroup container,
                      @NonNull final String adPlaceId,
                      @NonNull final BannerSize bannerSize,
                      @Nullable final AdEventCallback callback) {
        super(activity,
                new BannerConfig(adPlaceId, BannerType.STANDARD, bannerSize),
                callback);
        this.activity = activity;
        this.container = container;

        // The tick is skipped while the container is not visible. The scheduler then stays stopped
        // until the next markShown, markResumed, setEnabled or tracking event re-evaluates it.
        this.refreshScheduler = new RefreshScheduler(new RefreshScheduler.RefreshListener() {
            @Override
            public void onRefresh() {
                if (container.getVisibility() == View.VISIBLE) {
                    refreshAd();
                }
            }
        });
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // On return after a click, the interval is reset to 0, which getRefreshIntervalMillis
        // reads as the 30-second default until the next response sets it. A new ad is then
        // requested at once.
        if (state == AdInteraction.CLICK) {
            refreshScheduler.setRefreshIntervalMillis(0);
            refreshAd();
        }
        // The flag is cleared only after the click check, so the scheduler resumes counting with
        // the reset interval.
        refreshScheduler.markResumed();
        resumed = true;
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        refreshScheduler.markPaused();
        resumed = false;
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Marking paused cancels any pending delayed refresh, so the Handler does not fire after
        // destruction.
        refreshScheduler.markPaused();
    }

    @Override
    protected void showAd() {
        // If the activity is paused or the container is hidden, the loaded ad is not shown and
        // markShown is not called.
        if (resumed && container.getVisibility() == View.VISIBLE) {
            refreshScheduler.markShown();
            super.showAd();
        }
    }

    /**
     * Enables or disables auto refresh for {@link BannerType#STANDARD} banner.
     *
     */
    public void setAutorefreshEnabled(final boolean enable) {
        refreshScheduler.setEnabled(enable);
        PrivitoLogger.debug("Auto refresh for standard banner set to " + enable);
    }

    public boolean isAutoRefreshEnable() {
        return refreshScheduler.isEnabled();
    }

    @Override
    protected int getRefreshInterval() {
        return refreshScheduler.getRefreshIntervalMillis();
    }

    @NonNull
    @Override
    protected MediationAdapterRegistry.AdapterParams createAdapterParams() {
        return new MediationAdapterRegistry.StandardAdAdapterParams(activity, bannerConfig, container, new AdapterListener());
    }

    @Override
    protected void handleResponse(@NonNull final AdResponse response) {
        // Seconds are converted to milliseconds; for example, 60 gives 60000. A value of 0 or less
        // falls back to the 30-second default.
        refreshScheduler.setRefreshIntervalMillis(response.getRefreshIntervalSeconds() * 1000);
        super.handleResponse(response);
    }

    @Override
    protected void onResponseFailed(@NonNull final ResponseStatus responseStatus) {
        super.onResponseFailed(responseStatus);
        // A failed response also starts the timer, so another request follows after the interval
        // instead of the banner staying empty.
        refreshScheduler.markShown();
    }

    private class AdapterListener extends BaseBannerAdListener {

        @Override
        public void onAdLoaded(@NonNull final MediationCommand mediationCommand) {
            super.onAdLoaded(mediationCommand);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd();
                }
            });
        }

        @Override
        public void onAdFailed(@NonNull final MediationCommand mediationCommand,
                               @NonNull final AdapterStatus adapterStatus) {
            super.onAdFailed(mediationCommand, adapterStatus);
            // As with a failed response, an adapter failure starts the timer so a later retry
            // happens. Run on the UI thread, where the scheduler's flags and handler are used.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshScheduler.markShown();
                }
            });
        }

        @Override
        public void onTrackingEvent(@NonNull final MediationCommand mediationCommand,
                                    @NonNull final List<String> callbackUrls) {
            super.onTrackingEvent(mediationCommand, callbackUrls);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-evaluates the schedule. It can start a stopped timer, but it does not
                    // push back a refresh that is already pending.
                    refreshScheduler.updateRefreshSchedule();
                }
            });
        }

    }

    /**
     * Each flag change calls updateRefreshSchedule, which acts only when the running state
     * changes. shown is never cleared, so after the first show or failure only enabled, paused and
     * the interval matter.
     */
    private static class RefreshScheduler {

        private interface RefreshListener {
            /**
             * Called from the Handler's thread when a scheduled delay elapses.
             */
            void onRefresh();
        }

        @NonNull
        private final Handler handler;
        @NonNull
        private final Runnable refreshRunnable;

        /**
         * -1 marks "not set by a response yet" and is read as the default.
         */
        private int refreshIntervalMillis = -1;
        private boolean enabled = true;
        private boolean paused;
        private boolean shown;
        private boolean refreshScheduled;

        private RefreshScheduler(@NonNull final RefreshListener listener) {
            // A Handler built without a Looper binds to the current thread's looper, so this must
            // be built on a looper thread, here the one that constructs StandardAd.
            handler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // The flag check drops a run that was cancelled in state but already dequeued.
                    // Any schedule update made synchronously inside onRefresh still sees the flag
                    // set and does nothing. The flag is cleared afterwards, so the next update
                    // starts a new delay.
                    handler.removeCallbacks(this);
                    if (refreshScheduled) {
                        listener.onRefresh();
                        refreshScheduled = false;
                    }
                }
            };
        }

        private int getRefreshIntervalMillis() {
            // Any non-positive value becomes 30000 ms, so a response without a usable interval
            // still refreshes every 30 seconds.
            return refreshIntervalMillis > 0 ? refreshIntervalMillis : 30_000;
        }

        private void setRefreshIntervalMillis(final int refreshIntervalMillis) {
            this.refreshIntervalMillis = refreshIntervalMillis;
        }

        private void setEnabled(final boolean enabled) {
            this.enabled = enabled;
            updateRefreshSchedule();
        }

        private boolean isEnabled() {
            return enabled;
        }

        private void markShown() {
            shown = true;
            updateRefreshSchedule();
        }

        private void markResumed() {
            paused = false;
            updateRefreshSchedule();
        }

        private void markPaused() {
            paused = true;
            updateRefreshSchedule();
        }

        private void updateRefreshSchedule() {
            final boolean newRunning = enabled && shown && !paused && getRefreshIntervalMillis() > 0;
            // Comparing with the current state means repeated calls while running keep the
            // original deadline instead of restarting it. For example, a second markResumed while
            // a 30000 ms delay is pending changes nothing.
            if (newRunning != refreshScheduled) {
                refreshScheduled = newRunning;
                if (newRunning) {
                    // start new scheduler
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, getRefreshIntervalMillis());
                    PrivitoLogger.debug("Auto refresh standard banner is enabled: " +
                            getRefreshIntervalMillis() + "ms");
                } else {
                    // stop scheduler
                    handler.removeCallbacks(refreshRunnable);
                    PrivitoLogger.warn("Auto refresh standard banners disabled");
                }
            }
        }
    }

}
