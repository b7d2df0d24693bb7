/*
 * Represents a native ad placement whose content is drawn into a NativeAdView, either the one
 * given at construction or one passed to renderAdView. Activity resume and pause switch isVisible
 * on and off, and showAd and the no-argument renderAdView draw only while it is true. The
 * two-argument renderAdView also requires isReady before it hands off to the base class. The
 * response's native layout flag is kept for createAdapterParams, and the nested Builder assembles
 * the placement id, view and callback, including from an existing ad through newBuilder.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.utils.PrivitoLogger;

import java.util.UUID;

public class NativeAd extends BannerAd {
    @NonNull
    public final String id = UUID.randomUUID().toString();

    @Nullable
    private final NativeAdView adView;
    @NonNull
    private final StandaloneVisibilityChecker visibilityChecker;
    /**
     * False until the first onActivityResumed, so nothing is drawn before the activity resumes.
     */
    private boolean isVisible;
    private boolean hasNativeLayout;

    public NativeAd(@NonNull Context context,
                    @NonNull String adPlaceId,
                    @Nullable NativeAdView adView,
                    @Nullable AdEventCallback callback) {
        super(context, new BannerConfig(adPlaceId, BannerType.NATIVE), callback);
        this.adView = adView;
        visibilityChecker = new StandaloneVisibilityChecker();
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        if (state == AdInteraction.CLICK) {
            setState(AdInteraction.INITIAL);
        }
        isVisible = true;
        super.onActivityResumed();
    }

    @Override
    @UiThread
    public void onActivityPaused() {
        super.onActivityPaused();
        isVisible = false;
    }

    @Override
    @UiThread
    public void showAd() {
        // Stricter than renderAdView(), because the view must also report View.VISIBLE.
        if (!isVisible || adView == null || adView.getVisibility() != View.VISIBLE) {
            PrivitoLogger.info("Can't show ad ID: " + bannerConfig.getId() + ". Cause it's not visible.");
            return;
        }
        renderAdView(adView, visibilityChecker);
    }

    @UiThread
    public void renderAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker) {
        if (!isReady()) {
            PrivitoLogger.info("Can't show ad ID: " + bannerConfig.getId() + ". Cause it's not ready. State is " + state);
            return;
        }
        // The caller's visibility checker is passed on, so callers can use their own checker in
        // place of the standalone one this ad owns.
        super.showNativeAdView(adView, visibilityChecker, ImpressionOptions.getImpressionOptions());
    }

    @UiThread
    public void renderAdView(@NonNull NativeAdView adView) {
        renderAdView(adView, visibilityChecker);
    }

    @Nullable
    @UiThread
    public NativeAdView renderAdView() {
        NativeAdView adView;
        // Unlike showAd, this does not check the view's own visibility, and it returns the view
        // even when the inner call skipped drawing because the ad was not ready.
        if (!isVisible || this.adView == null) {
            PrivitoLogger.info("Can't show ad ID: " + bannerConfig.getId() + ". Cause it's not visible.");
            adView = null;
        } else {
            renderAdView(this.adView);
            adView = this.adView;
        }
        return adView;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    @NonNull
    protected MediationAdapterRegistry.AdapterParams createAdapterParams() {
        return new MediationAdapterRegistry.NativeAdAdapterParams(
                context,
                bannerConfig,
                hasNativeLayout,
                new NativeMediationCallback()
        );
    }

    @Override
    protected void handleResponse(@NonNull AdResponse response) {
        // Stored before the base handling runs, so createAdapterParams, which passes it into the
        // native adapter params, uses this response's value whenever it is called after this
        // point.
        hasNativeLayout = response.hasNativeLayout();
        super.handleResponse(response);
    }

    private class NativeMediationCallback extends BaseBannerAdListener {

    }

    public static class Builder {
        @Nullable
        private NativeAdView.Builder adViewBuilder;
        @Nullable
        private NativeAdView.Attributes adViewAttributes;
        @Nullable
        private String adPlaceId;
        @Nullable
        private AdEventCallback callback;
        @Nullable
        private NativeAdView adView;

        public Builder() {
        }

        /**
         * Copies the placement id, view and callback from an existing ad; no view builder or
         * attributes are copied, so build reuses that same view unless a view builder is set.
         */
        public Builder(@NonNull NativeAd ad) {
            adPlaceId = ad.bannerConfig.getId();
            adView = ad.adView;
            callback = ad.adEventCallback;
        }

        @NonNull
        public Builder setAdPlaceId(@NonNull String adPlaceId) {
            this.adPlaceId = adPlaceId;
            return this;
        }

        @NonNull
        public Builder setAdView(@NonNull final NativeAdView adView) {
            // Wraps the fixed view in a builder that ignores context, parent and attributes, so a
            // later setAdViewBuilder call replaces it.
            adViewBuilder = new NativeAdView.Builder() {
                @NonNull
                @Override
                public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parentViewGroup, NativeAdView.Attributes attributes) {
                    return adView;
                }
            };
            return this;
        }

        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder, @Nullable NativeAdView.Attributes attributes) {
            this.adViewBuilder = adViewBuilder;
            adViewAttributes = attributes;
            return this;
        }

        @NonNull
        public Builder setAdViewAttributes(@Nullable NativeAdView.Attributes adViewAttributes) {
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        @NonNull
        public Builder setCallback(@Nullable AdEventCallback callback) {
            this.callback = callback;
            return this;
        }

        @NonNull
        public NativeAd build(@NonNull Context context) {
            // A null or empty placement id fails here with IllegalArgumentException, before any
            // view is created.
            if (TextUtils.isEmpty(adPlaceId)) throw new IllegalArgumentException("adPlaceId");

            if (adViewBuilder != null) {
                // The result overwrites adView, so a view copied from an existing ad is ignored
                // whenever a view builder has been set; the parent group passed is null.
                adView = adViewBuilder.createAdView(context, null, adViewAttributes);
            }

            return new NativeAd(context, adPlaceId, adView, callback);
        }
    }
}
