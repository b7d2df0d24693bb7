/*
 * Keeps a process-wide map from each MediationCommand to the ad it was issued for, and declares
 * the events an adapter reports for a command. BannerAd binds a command just before creating its
 * adapter, so the adapter can call getBinding to find the place, mediation token and listener to
 * report to. The map is a WeakHashMap, so an entry goes away once its command is no longer
 * strongly referenced elsewhere. Both methods synchronize on the class.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.NetworkTimeout;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What an adapter reports for a command, and which ad a command belongs to, so the SDK's own
 * adapters can report to it.
 */
public final class BannerEvents {

    public interface Listener {
        void onStartLoad(@NonNull MediationCommand command, @NonNull NetworkTimeout networkTimeout);

        void onBannerLoaded(@NonNull MediationCommand command);

        void onFailedToLoad(@NonNull MediationCommand command, @NonNull AdapterStatus adapterStatus);

        void onVideoComplete(@NonNull MediationCommand command);

        void onBannerClicked(@NonNull MediationCommand command, @NonNull List<String> callbackUrls);

        void onBannerShow(@NonNull MediationCommand command, @NonNull List<String> callbackUrls);

        void onBannerClose(@NonNull MediationCommand command);
    }

    /**
     * The ad a command was issued for: its place, the mediation token and its listener.
     */
    public static final class Binding {
        @NonNull public final BannerConfig bannerConfig;
        @NonNull public final String mediationToken;
        @NonNull public final Listener listener;

        private Binding(@NonNull BannerConfig bannerConfig, @NonNull String mediationToken, @NonNull Listener listener) {
            this.bannerConfig = bannerConfig;
            this.mediationToken = mediationToken;
            this.listener = listener;
        }
    }

    @NonNull
    private static final Map<MediationCommand, Binding> bindings = new WeakHashMap<>();

    private BannerEvents() {
    }

    static synchronized void bind(@NonNull MediationCommand command, @NonNull BannerConfig bannerConfig,
                                  @NonNull String mediationToken, @NonNull Listener listener) {
        // Binding the same command again replaces its entry. Keys match by identity, because
        // MediationCommand does not override equals.
        bindings.put(command, new Binding(bannerConfig, mediationToken, listener));
    }

    @Nullable
    public static synchronized Binding getBinding(@NonNull MediationCommand command) {
        return bindings.get(command);
    }
}
