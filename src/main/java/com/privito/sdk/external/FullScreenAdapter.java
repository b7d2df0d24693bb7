/*
 * Shows a loaded ad's markup on FullScreenAdActivity as an interstitial, always with a close
 * button. Loading comes from ExternalAdapter, and the show is reported by
 * FullScreenAdActivity.open.
 */
package com.privito.sdk.external;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.MediationCommand;

/**
 * Shows the ad's markup full screen, as an interstitial, with a close button.
 */
class FullScreenAdapter extends ExternalAdapter {

    FullScreenAdapter(@NonNull Activity activity, @NonNull MediationCommand command, @NonNull BannerEvents.Binding binding) {
        super(activity, command, binding);
    }

    @Override
    public void show() {
        // The markup comes from adData, so this needs a completed load.
        FullScreenAdActivity.open(this, new Intent()
                .putExtra(FullScreenAdActivity.EXTRA_HTML, adData.html)
                .putExtra(FullScreenAdActivity.EXTRA_CLOSE_BUTTON, true));
    }
}
