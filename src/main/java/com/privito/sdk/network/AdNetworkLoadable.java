/*
 * Loadable that, on the AdLoader thread, makes sure a place has a valid handshake and then reads
 * its stream ad positioning from HandshakeStorage. A HandshakeRequest runs only when storage holds
 * no valid handshake for the place's id. Its ServerException or ResponseException is wrapped in an
 * IOException, so AdLoader reports it through onLoadError. The caller reads the result with getAds
 * once it hears completion.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.banner.BannerConfig;
import com.privito.sdk.banner.HandshakeStorage;
import com.privito.sdk.banner.StreamAdPositioning;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

/**
 * Learns where a stream's ads go: the place's positioning, from a handshake when it has no valid one.
 */
public class AdNetworkLoadable implements AdLoader.Loadable {
    @NonNull
    private final Context context;
    @NonNull
    private final BannerConfig bannerConfig;
    /**
     * Volatile because it is written on the loader thread and read on the main thread.
     */
    @Nullable
    private volatile StreamAdPositioning ads;
    /**
     * Volatile because cancel and isCancelled are called from different threads.
     */
    private volatile boolean cancelled;

    public AdNetworkLoadable(@NonNull Context context, @NonNull BannerConfig bannerConfig) {
        this.context = context;
        this.bannerConfig = bannerConfig;
    }

    /**
     * Null when the ad server gave the place no positioning.
     */
    @Nullable
    public StreamAdPositioning getAds() {
        return ads;
    }

    @Override
    @WorkerThread
    public void load() throws IOException {
        final HandshakeStorage storage = HandshakeStorage.getInstance();
        if (!storage.hasValidHandshake(bannerConfig.getId())) {
            try {
                new HandshakeRequest(bannerConfig.getId(), bannerConfig.getType()).execute(context);
            } catch (ServerException | ResponseException e) {
                throw new IOException(e);
            }
        }
        // Read from storage even after a fresh handshake, because HandshakeRequest stores the
        // positioning there when the answer is OK.
        ads = storage.getStreamAdPositioning(bannerConfig.getId());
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
