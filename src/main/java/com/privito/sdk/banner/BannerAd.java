/*
 * Drives one ad place through mediation. loadAd sends a MediationRequest through an AdLoader, and
 * an OK answer goes to handleResponse, which walks the answer's commands in order through
 * loadNextCommand. Each command gets an adapter from the subclass's createAdapterParams and is
 * bound in BannerEvents to the current BaseBannerAdListener; a failed adapter is reported to the
 * ad server and the next command is tried, while a loaded adapter or running out of commands
 * reaches the app's AdEventCallback. The fields adapter, response, nextCommand, listener and
 * loader are shared by all these steps, and at most one adapter is kept at a time.
 */
package com.privito.sdk.banner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;

import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.NetworkTimeout;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.AdLoader;
import com.privito.sdk.network.AdapterStatusRequest;
import com.privito.sdk.network.MediationRequest;
import com.privito.sdk.network.ServerException;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.network.response.ApiResponse;
import com.privito.sdk.network.response.ResponseException;
import com.privito.sdk.utils.PrivitoLogger;

import java.io.IOException;
import java.util.List;

/**
 * An ad of one place: asks the ad server for the mediation answer, then tries its commands in turn
 * until an adapter delivers. Follows its activity's life when made with one.
 */
public abstract class BannerAd {
    @NonNull
    protected final Context context;
    @NonNull
    protected final BannerConfig bannerConfig;
    @Nullable
    protected final AdEventCallback adEventCallback;
    /**
     * Reset to INITIAL by every loadAd and set to CLICK when an adapter reports a click.
     */
    @NonNull
    protected AdInteraction state = AdInteraction.INITIAL;
    protected boolean closeButtonEnabled;
    /**
     * Uptime of the latest loadAd call, taken from SystemClock.uptimeMillis, which does not count
     * deep sleep.
     */
    protected long loadTimeMillis;

    /**
     * Created lazily by getLoader and shared by the mediation, status and tracking requests. It is
     * cancelled and dropped on destroy, after which getLoader creates a new one.
     */
    @Nullable
    private AdLoader loader;
    /**
     * The latest OK answer. Its token is sent with the next MediationRequest, and nextCommand
     * indexes its commands.
     */
    @Nullable
    private AdResponse response;
    /**
     * Index of the command loadNextCommand tries next. It restarts at 0 for each answer and is
     * advanced before that command's adapter is built, so a command that fails is not tried again
     * within the same answer.
     */
    private int nextCommand;
    @Nullable
    private MediationAdapter adapter;
    /**
     * Assigned by the BaseBannerAdListener constructor, so the most recently constructed listener
     * is the one every later command is bound to.
     */
    @Nullable
    private BaseBannerAdListener listener;
    /**
     * Kept so that onActivityDestroyed can unregister it. It is null when the context was not an
     * Activity, and again after destroy.
     */
    @Nullable
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    protected BannerAd(@NonNull Context context, @NonNull BannerConfig bannerConfig,
                       @Nullable AdEventCallback adEventCallback) {
        this.context = context;
        this.bannerConfig = bannerConfig;
        this.adEventCallback = adEventCallback;
        // Only with an Activity context does the ad follow that activity's resume, pause and
        // destroy by itself; otherwise the owner calls the onActivity methods.
        if (context instanceof Activity) {
            followLifecycle((Activity) context);
        }
    }

    public void setState(@NonNull AdInteraction state) {
        this.state = state;
    }

    /**
     * Asks for the mediation answer off the main thread (with a handshake first when the place has
     * no valid one); the answer reaches handleResponse, a failure onResponseFailed.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        loadTimeMillis = SystemClock.uptimeMillis();
        state = AdInteraction.INITIAL;
        // The previous answer's mediation token goes back to the ad server with the request.
        final MediationRequest request = new MediationRequest(bannerConfig.getId(), bannerConfig.getType(),
                response == null ? "" : response.getMediationToken(), "");
        getLoader().load(new Request() {
            @Override
            ApiResponse execute() throws ServerException, ResponseException {
                return request.execute(context);
            }
        }, new AdLoader.LoadListener() {
            @Override
            public void onLoadCompleted(@NonNull AdLoader.Loadable loadable) {
                // The loadable is the Request passed above, so its result field holds what execute
                // returned.
                ApiResponse result = ((Request) loadable).result;
                // Only an OK status is treated as an AdResponse. Any other status is passed on as
                // it is, and a null result is reported as ERROR.
                if (result != null && result.getStatus() == ResponseStatus.OK) {
                    handleResponse((AdResponse) result);
                } else {
                    onResponseFailed(result == null ? ResponseStatus.ERROR : result.getStatus());
                }
            }

            // A cancelled request tells the app nothing.
            @Override
            public void onLoadCanceled(@NonNull AdLoader.Loadable loadable) {
            }

            @Override
            public void onLoadError(@NonNull AdLoader.Loadable loadable, IOException exception) {
                PrivitoLogger.error("Mediation request failed for " + bannerConfig.getId(), exception);
                onResponseFailed(ResponseStatus.ERROR);
            }
        });
    }

    @UiThread
    protected void showAd() {
        if (isReady()) {
            adapter.show();
        } else {
            PrivitoLogger.info("Can't show ad ID: " + bannerConfig.getId() + ". Cause it's not ready.");
        }
    }

    public boolean isReady() {
        return adapter != null && adapter.isReady();
    }

    @UiThread
    protected void refreshAd() {
        loadAd();
    }

    /**
     * Milliseconds between refreshes, as the last answer gave them.
     */
    protected int getRefreshInterval() {
        // Example: an answer with a 30-second interval gives 30000; before any answer the interval
        // is 0.
        return response == null ? 0 : response.getRefreshIntervalSeconds() * 1000;
    }

    /**
     * Called by loadNextCommand for each command before the bind call. A subclass that constructs
     * a new BaseBannerAdListener here therefore makes it the listener that command is bound to.
     */
    @NonNull
    protected abstract MediationAdapterRegistry.AdapterParams createAdapterParams();

    @UiThread
    protected void handleResponse(@NonNull AdResponse response) {
        this.response = response;
        // A new answer restarts the walk at its first command, whatever the previous answer
        // reached.
        nextCommand = 0;
        loadNextCommand();
    }

    @UiThread
    protected void onResponseFailed(@NonNull ResponseStatus responseStatus) {
        // Without a callback, failures are not reported to the app.
        if (adEventCallback != null) {
            adEventCallback.onAdFailed(responseStatus);
        }
    }

    @UiThread
    protected void showNativeAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker,
                                    @NonNull ImpressionOptions impressionOptions) {
        if (adapter != null) {
            adapter.renderNativeAdView(adView, visibilityChecker, impressionOptions);
        }
    }

    @UiThread
    public void onActivityResumed() {
        if (adapter != null) {
            adapter.onResume();
        }
    }

    /**
     * Overrides must call super, or the adapter is not paused.
     */
    @CallSuper
    @UiThread
    public void onActivityPaused() {
        if (adapter != null) {
            adapter.onPause();
        }
    }

    @UiThread
    public void onActivityDestroyed() {
        // Teardown order: the adapter first, then the loader, then the application callbacks, so
        // that afterwards the application holds no reference to this ad.
        destroyAdapter();
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (lifecycleCallbacks != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    /**
     * Builds the next command's adapter and loads it; a command no adapter can be built for fails
     * like an adapter would. With none left, the app hears EMPTY.
     */
    private void loadNextCommand() {
        // The previous adapter is destroyed before the next one is built, so at most one adapter
        // exists at a time.
        destroyAdapter();
        // Example: with two commands, the calls at indexes 0 and 1 each load an adapter, and the
        // third call reports EMPTY.
        if (response == null || nextCommand >= response.getCommands().size()) {
            onResponseFailed(ResponseStatus.EMPTY);
            return;
        }
        final MediationCommand command = response.getCommands().get(nextCommand++);
        final MediationAdapterRegistry.AdapterParams params = createAdapterParams();
        // The binding exists before the adapter is created and loaded, so the adapter can find its
        // place, token and listener through BannerEvents.getBinding.
        BannerEvents.bind(command, bannerConfig, response.getMediationToken(), listener);
        try {
            adapter = params.create(command);
        } catch (InvalidConfigurationException e) {
            PrivitoLogger.warn(e.getMessage());
            // A command that cannot be built is treated as an adapter failure. onAdFailed reports
            // it and calls loadNextCommand again, so a run of bad commands recurses once per
            // command.
            listener.onAdFailed(command, AdapterStatus.ERROR);
            return;
        }
        // From here the adapter reports through the bound listener, which leads to onAdLoaded or
        // to the next command.
        adapter.load();
    }

    private void destroyAdapter() {
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
    }

    @NonNull
    private AdLoader getLoader() {
        if (loader == null) {
            // Named after the place's type.
            loader = new AdLoader("Privito_" + bannerConfig.getType() + "_Loader");
        }
        return loader;
    }

    private void followLifecycle(@NonNull final Activity activity) {
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity resumed) {
                // The application delivers events for every activity; the identity check keeps
                // only this ad's activity.
                if (resumed == activity) {
                    BannerAd.this.onActivityResumed();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity paused) {
                if (paused == activity) {
                    BannerAd.this.onActivityPaused();
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity destroyed) {
                if (destroyed == activity) {
                    BannerAd.this.onActivityDestroyed();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity created, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity started) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity saved, @NonNull Bundle outState) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * An ad server request run by the loader, keeping its answer.
     */
    private abstract static class Request implements AdLoader.Loadable {
        /**
         * Written by load on the loader's thread and read in onLoadCompleted. It stays null until
         * execute returns, and remains null for tracking requests.
         */
        @Nullable
        ApiResponse result;
        /**
         * volatile because cancel and isCancelled may run on different threads.
         */
        private volatile boolean cancelled;

        abstract ApiResponse execute() throws ServerException, ResponseException;

        @Override
        public void load() throws IOException {
            try {
                result = execute();
            } catch (ServerException | ResponseException e) {
                // Loadable.load declares only IOException, so server and response errors are
                // wrapped and arrive at onLoadError.
                throw new IOException(e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Turns an adapter's reports into the ad's three events: ready (onAdLoaded), failed
     * (onAdFailed) and tracked (onTrackingEvent). Made anew with each adapter's params; the latest
     * one is the ad's.
     */
    protected class BaseBannerAdListener implements BannerEvents.Listener {

        protected BaseBannerAdListener() {
            // Each new listener replaces the ad's current one.
            listener = this;
        }

        @UiThread
        public void onAdLoaded(@NonNull MediationCommand mediationCommand) {
            if (adEventCallback != null) {
                adEventCallback.onAdLoaded();
            }
        }

        /**
         * Reports the status to the ad server, then tries the next command.
         */
        @UiThread
        public void onAdFailed(@NonNull MediationCommand mediationCommand, @NonNull AdapterStatus adapterStatus) {
            // The status report needs the answer's mediation token, so without an answer nothing
            // is reported, but the next command is still tried.
            if (response != null) {
                final AdapterStatusRequest request = new AdapterStatusRequest(bannerConfig.getId(), bannerConfig.getType(),
                        response.getMediationToken(), mediationCommand.getAdNetworkId(), adapterStatus);
                getLoader().load(new Request() {
                    @Override
                    ApiResponse execute() throws ServerException, ResponseException {
                        return request.execute(context);
                    }
                }, IGNORE);
            }
            // The next command does not wait for the report to finish.
            loadNextCommand();
        }

        /**
         * Requests each tracking URL off the main thread.
         */
        @UiThread
        public void onTrackingEvent(@NonNull MediationCommand mediationCommand, @NonNull List<String> callbackUrls) {
            // Each URL gets its own request; an empty list sends nothing.
            for (final String url : callbackUrls) {
                getLoader().load(new Request() {
                    @Override
                    ApiResponse execute() throws ServerException {
                        try {
                            // The response is not read, and execute returns null.
                            new HttpClient().execute(new HttpRequest.HttpRequestBuilder().setUrl(url).build());
                        } catch (IOException e) {
                            // Rewrapped by Request.load as an IOException, which IGNORE logs.
                            throw new ServerException(e);
                        }
                        return null;
                    }
                }, IGNORE);
            }
        }

        @Override
        public void onStartLoad(@NonNull MediationCommand command, @NonNull NetworkTimeout networkTimeout) {
            PrivitoLogger.debug("Loading " + command.getAdNetworkId() + " within " + networkTimeout.millis + " ms");
        }

        @Override
        public void onBannerLoaded(@NonNull MediationCommand command) {
            onAdLoaded(command);
        }

        @Override
        public void onFailedToLoad(@NonNull MediationCommand command, @NonNull AdapterStatus adapterStatus) {
            onAdFailed(command, adapterStatus);
        }

        @Override
        public void onVideoComplete(@NonNull MediationCommand command) {
            if (adEventCallback != null) {
                adEventCallback.onVideoCompleted();
            }
        }

        @Override
        public void onBannerClicked(@NonNull MediationCommand command, @NonNull List<String> callbackUrls) {
            // The click is recorded before the tracking URLs are requested.
            setState(AdInteraction.CLICK);
            onTrackingEvent(command, callbackUrls);
        }

        @Override
        public void onBannerShow(@NonNull MediationCommand command, @NonNull List<String> callbackUrls) {
            onTrackingEvent(command, callbackUrls);
        }

        @Override
        public void onBannerClose(@NonNull MediationCommand command) {
            if (adEventCallback != null) {
                adEventCallback.onAdClosed();
            }
        }
    }

    /**
     * A single static listener shared by the status and tracking requests of every ad. It keeps no
     * reference to any ad and only logs errors.
     */
    @NonNull
    private static final AdLoader.LoadListener IGNORE = new AdLoader.LoadListener() {
        @Override
        public void onLoadCompleted(@NonNull AdLoader.Loadable loadable) {
        }

        @Override
        public void onLoadCanceled(@NonNull AdLoader.Loadable loadable) {
        }

        @Override
        public void onLoadError(@NonNull AdLoader.Loadable loadable, IOException exception) {
            PrivitoLogger.warn("Ad server report failed: " + exception.getMessage());
        }
    };
}
