/*
 * Shows a loaded ad's markup inline. On the first call, show builds one non-interstitial
 * MRAIDView; each call puts that view into the app's container in place of whatever it held, then
 * reports the show. Pause and resume are passed on to that view, clicks reach the listener, and a
 * close request from the markup only detaches the view.
 */
package com.privito.sdk.external;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.mraid.MRAIDView;

import java.util.Collections;

/**
 * Shows the ad's markup in an inline MRAIDView filling the container.
 */
class StandardAdapter extends ExternalAdapter implements MRAIDView.Listener {
    @NonNull
    private final Activity activity;
    @NonNull
    private final ViewGroup container;
    @Nullable
    private MRAIDView view;

    StandardAdapter(@NonNull Activity activity, @NonNull ViewGroup container, @NonNull MediationCommand command,
                    @NonNull BannerEvents.Binding binding) {
        super(activity, command, binding);
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void show() {
        // Built once and reused, so later shows put back the same view with its state.
        if (view == null) {
            view = new MRAIDView(activity, adData.html, false, this);
        }
        // Clearing the container also detaches this view from an earlier show, so adding it again
        // does not fail for already having a parent.
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onBannerShow(command, Collections.<String>emptyList());
    }

    @Override
    public void onResume() {
        if (view != null) {
            view.onResume();
        }
    }

    @Override
    public void onPause() {
        if (view != null) {
            // isFinishing tells the view whether the activity is going away for good.
            view.onPause(activity.isFinishing());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (view != null) {
            container.removeView(view);
            view = null;
        }
    }

    @Override
    public void onClick() {
        listener.onBannerClicked(command, Collections.<String>emptyList());
    }

    @Override
    public void onClose() {
        // The reference is kept, so a later show puts the same view back.
        container.removeView(view);
    }
}
