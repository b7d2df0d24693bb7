/*
 * Immutable mediation answer that adds to the common status and handshake an ordered command list,
 * a mediation token, a refresh interval, a show delay and a native-layout flag. The constructor is
 * protected, so instances come from subclasses such as MediationResponse, whose parser fills every
 * field. The getters return the stored references directly.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Handshake;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.List;

/**
 * The mediation answer an ad acts on: the commands to try in order and their timing.
 */
public class AdResponse extends ApiResponse {
    @NonNull
    private final List<MediationCommand> commands;
    @NonNull
    private final String mediationToken;
    /**
     * Whole seconds; MediationResponse's parser stores 0 when "refreshInterval" is missing or not
     * a number.
     */
    private final int refreshIntervalSeconds;
    private final int showDelay;
    private final boolean nativeLayout;

    protected AdResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake,
                         @NonNull List<MediationCommand> commands, @NonNull String mediationToken,
                         int refreshIntervalSeconds, int showDelay, boolean nativeLayout) {
        super(status, handshake);
        // The list is stored as given, so later changes by whoever built it show through
        // getCommands.
        this.commands = commands;
        this.mediationToken = mediationToken;
        this.refreshIntervalSeconds = refreshIntervalSeconds;
        this.showDelay = showDelay;
        this.nativeLayout = nativeLayout;
    }

    @NonNull
    public List<MediationCommand> getCommands() {
        return commands;
    }

    @NonNull
    public String getMediationToken() {
        return mediationToken;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    /**
     * Seconds after the load at which a delayed interstitial shows.
     */
    public int getShowDelay() {
        return showDelay;
    }

    public boolean hasNativeLayout() {
        return nativeLayout;
    }
}
