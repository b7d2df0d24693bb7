/*
 * A client-network command whose settings map is stored as given and returned by getSettings; its
 * type is always GET_CLIENT_AD.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * A GET_CLIENT_AD command, with the settings its network's adapter needs.
 */
public class ClientAdCommand extends MediationCommand {
    @NonNull
    private final Map<String, String> settings;

    public ClientAdCommand(@NonNull String adNetworkId, @NonNull String requestData, @NonNull Map<String, String> settings) {
        super(CommandType.GET_CLIENT_AD, adNetworkId, requestData);
        this.settings = settings;
    }

    @NonNull
    public Map<String, String> getSettings() {
        return settings;
    }
}
