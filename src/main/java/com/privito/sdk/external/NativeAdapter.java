/*
 * Puts a loaded native ad into the app's NativeAdView. renderNativeAdView fills the view and wires
 * every clickable view to report the click and open the ad's link. Until an impression has been
 * counted, it also tracks the view's visibility. The first time the tracker reports the view
 * visible, the adapter reports the show and drops the tracker, so each adapter reports at most one
 * show.
 */
package com.privito.sdk.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.NativeAdView;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.mediation.VisibilityTracker;

import java.util.Collections;
import java.util.List;

/**
 * Fills a NativeAdView with the native ad get-ad gave; the impression counts once the view is seen
 * as the impression options say, a click opens the ad's link.
 */
class NativeAdapter extends ExternalAdapter {
    @Nullable
    private VisibilityTracker tracker;
    /**
     * Set once the view is first seen; later renders then skip tracking.
     */
    private boolean impressed;

    NativeAdapter(@NonNull Context context, @NonNull MediationCommand command, @NonNull BannerEvents.Binding binding) {
        super(context, command, binding);
    }

    /**
     * Nothing to show by itself: NativeAd renders into its view instead.
     */
    @Override
    public void show() {
    }

    @Override
    public void renderNativeAdView(@NonNull final NativeAdView adView, @NonNull VisibilityChecker visibilityChecker,
                                   @NonNull ImpressionOptions impressionOptions) {
        // Needs a completed load; only the inner adData goes to the view, while clickUrl stays
        // here for the click handler.
        final NativeAdData nativeData = adData.nativeData;
        adView.renderAdData(nativeData.adData);
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is reported even when the ad has no link. The link opens with a
                // new-task flag because the context here may not be an Activity.
                listener.onBannerClicked(command, Collections.<String>emptyList());
                if (nativeData.clickUrl != null) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nativeData.clickUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        };
        // Listeners are set again on each render, so a view bound again gets them anew.
        for (View view : adView.getClickableViews()) {
            view.setOnClickListener(onClick);
        }
        if (impressed) {
            return;
        }
        // Any tracker left from an earlier render is destroyed first, so only the latest view is
        // watched.
        destroyTracker();
        tracker = VisibilityTracker.build(context);
        tracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull List<View> visibleViews, @NonNull List<View> invisibleViews) {
                // Only the ad view itself counts; other views in the visible list are ignored.
                if (visibleViews.contains(adView)) {
                    impressed = true;
                    destroyTracker();
                    listener.onBannerShow(command, Collections.<String>emptyList());
                }
            }
        });
        tracker.addView(adView, visibilityChecker, impressionOptions.visibilityOptions);
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyTracker();
    }

    private void destroyTracker() {
        if (tracker != null) {
            tracker.destroy();
            tracker = null;
        }
    }
}
