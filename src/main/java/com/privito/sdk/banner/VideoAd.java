package com.privito.sdk.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.utils.PrivitoLogger;

import java.util.List;

/**
 * VideoAd is an ad unit that loads and shows a video ad on the calling
 * {@link android.app.Activity Activity}.
 * <p>
 * Example usage:
 * <b>MainActivity</b> - the calling {@link android.app.Activity Activity}
 * <pre><code>
 * public class MainActivity extends Activity {
 *     private VideoAd videoAd;
 *
 *     {@literal @}Override
 *     public void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         setContentView(R.layout.activity_main);
 *
 *         videoAd = new VideoAd(this, "ENTER BANNER ID HERE");
 *     }
 *
 *     {@literal @}Override
 *     public void onPause() {
 *         super.onPause();
 *
 *         videoAd.onActivityPaused();
 *     }
 *
 *     {@literal @}Override
 *     public void onResume() {
 *         super.onResume();
 *
 *         videoAd.onActivityResumed();
 *     }
 *
 *     {@literal @}Override
 *     public void onDestroy() {
 *         super.onDestroy();
 *
 *         videoAd.onActivityDestroyed();
 *     }
 * }</code></pre>
 */
public class VideoAd extends BannerAd {
    //if this value is true ad will be shown once it has started loading
    public boolean show;
    /**
     * True from onAdLoaded until the command fails or completes.
     */
    private boolean started;
    private Handler handler;
    @NonNull
    private final Runnable showWhenVisible = new Runnable() {
        @Override
        public void run() {
            if (started) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
                // Here this is showWhenVisible itself, not the inner runnable.
                handler.removeCallbacks(this);
            }
        }
    };
    @NonNull
    private final Activity activity;

    public VideoAd(
            @NonNull final Activity activity,
            @NonNull final String adPlaceId,
            @Nullable final AdEventCallback adEventCallback) {
        super(activity, new BannerConfig(adPlaceId, BannerType.VIDEO), adEventCallback);
        this.activity = activity;
    }

    public VideoAd(
            @NonNull final Activity activity,
            @NonNull final String adPlaceId,
            final boolean closeButtonEnabled,
            @Nullable final AdEventCallback adEventCallback) {
        super(activity, new BannerConfig(adPlaceId, BannerType.VIDEO), adEventCallback);
        // Only this constructor sets closeButtonEnabled. The others leave the value inherited from
        // BannerAd. It is read when createAdapterParams builds the video params.
        this.closeButtonEnabled = closeButtonEnabled;
        this.activity = activity;
    }

    public VideoAd(@NonNull final Activity activity, @NonNull final String adPlaceId) {
        this(activity, adPlaceId, null);
    }

    public VideoAd(@NonNull final Activity activity,
                   @NonNull final String adPlaceId,
                   final boolean closeButtonEnabled) {
        this(activity, adPlaceId, closeButtonEnabled, null);
    }

    /**
     * {@inheritDoc}
     */
    @UiThread
    @Override
    public void onActivityResumed() {
        // A click leaves the interaction at CLICK. Resuming resets it to INITIAL before the base
        // resume logic runs.
        if (state == AdInteraction.CLICK) {
            setState(AdInteraction.INITIAL);
        }
        super.onActivityResumed();
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @UiThread
    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // The handler exists only once a started command has been flagged for showing. Pausing
        // cancels a show that has not yet run.
        if (handler != null) {
            handler.removeCallbacks(showWhenVisible);
        }
    }

    /**
     * {@inheritDoc}
     */
    @UiThread
    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        PrivitoLogger.info("Destroy banner ID: " + bannerConfig.getId());
    }

    /**
     * Loads an ad without showing it.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    @Override
    public void loadAd() {
        // Clearing the flag keeps onAdLoaded from showing the ad automatically. loadAndShow
        // sets it instead.
        show = false;
        super.loadAd();
    }

    /**
     * Loads and shows an ad.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAndShow() {
        show = true;
        super.loadAd();
    }

    /**
     * Shows the loaded ad.
     */
    @UiThread
    @Override
    public void showAd() {
        super.showAd();
    }

    @NonNull
    @Override
    protected MediationAdapterRegistry.AdapterParams createAdapterParams() {
        return new MediationAdapterRegistry.VideoAdAdapterParams(activity,
                bannerConfig,
                closeButtonEnabled,
                new PlaybackListener());
    }

    protected class PlaybackListener extends BaseBannerAdListener {
        @Override
        public void onAdLoaded(@NonNull final MediationCommand mediationCommand) {
            super.onAdLoaded(mediationCommand);
            started = true;
            // Auto-show happens only when the load came from loadAndShow.
            if (show) {
                if (handler == null) {
                    // Created lazily. It binds to the looper of the thread delivering the first
                    // start.
                    handler = new Handler();
                }
                handler.post(showWhenVisible);
            }
        }

        @Override
        public void onAdFailed(@NonNull final MediationCommand mediationCommand,
                               @NonNull final AdapterStatus status) {
            // Cleared before the base handling, so a still-queued showWhenVisible no longer shows
            // anything.
            started = false;
            super.onAdFailed(mediationCommand, status);
        }

        @Override
        public void onTrackingEvent(@NonNull final MediationCommand mediationCommand,
                                    @NonNull final List<String> callbackUrls) {
            // Same as on failure: a finished command must not trigger a late show.
            started = false;
            super.onTrackingEvent(mediationCommand, callbackUrls);
        }
    }
}
