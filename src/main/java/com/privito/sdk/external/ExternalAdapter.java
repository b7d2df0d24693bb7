/*
 * Shared load lifecycle of the SDK's own adapters. load reports the start, with a 15-second
 * timeout, to the binding's listener and then runs a get-ad AdLoadTask on a new AdLoader. The
 * loader's callbacks either store the ad and report it loaded, or report no fill. Subclasses read
 * adData in show or renderNativeAdView, so call those only after isReady returns true. destroy
 * cancels any load in progress.
 */
package com.privito.sdk.external;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdData;
import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.NetworkTimeout;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.banner.NativeAdView;
import com.privito.sdk.network.AdLoadTask;
import com.privito.sdk.network.AdLoader;

import java.io.IOException;

/**
 * Base of the SDK's own adapters: loads the command's ad with get-ad and reports to the ad's
 * listener; subclasses show it.
 */
abstract class ExternalAdapter implements MediationAdapter, AdLoader.LoadListener {
    /**
     * Passed to the listener as a NetworkTimeout when each load starts; this class starts no timer
     * of its own.
     */
    private static final long TIMEOUT_MILLIS = 15_000;

    @NonNull
    protected final Context context;
    @NonNull
    protected final MediationCommand command;
    @NonNull
    protected final BannerEvents.Listener listener;
    /**
     * Built once in the constructor from the binding and the command's request data, so repeated
     * loads run the same task.
     */
    @NonNull
    private final AdLoadTask task;
    @Nullable
    private AdLoader loader;
    @Nullable
    protected AdData adData;

    ExternalAdapter(@NonNull Context context, @NonNull MediationCommand command, @NonNull BannerEvents.Binding binding) {
        this.context = context;
        this.command = command;
        this.listener = binding.listener;
        task = new AdLoadTask(context, binding.bannerConfig, binding.mediationToken, command.getRequestData());
    }

    @Override
    public void load() {
        // The listener hears of the start before the request is issued.
        listener.onStartLoad(command, new NetworkTimeout(TIMEOUT_MILLIS));
        loader = new AdLoader("Privito_GetAd_Loader");
        loader.load(task, this);
    }

    @Override
    public boolean isReady() {
        return adData != null;
    }

    @Override
    public void onLoadCompleted(@NonNull AdLoader.Loadable loadable) {
        // The ad is read from the task, not from the loadable argument. It is stored before
        // onBannerLoaded, so isReady is already true when the listener is told.
        adData = task.getLoadedAd();
        listener.onBannerLoaded(command);
    }

    /**
     * A canceled load, for example after destroy, reports nothing to the listener.
     */
    @Override
    public void onLoadCanceled(@NonNull AdLoader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull AdLoader.Loadable loadable, IOException exception) {
        // Every I/O failure is reported as NO_FILL, never as ERROR.
        listener.onFailedToLoad(command, AdapterStatus.NO_FILL);
    }

    @Override
    public void renderNativeAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker,
                                   @NonNull ImpressionOptions impressionOptions) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void destroy() {
        // Nulling the loader stops a second destroy from canceling it again; adData is left in
        // place.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }
}
