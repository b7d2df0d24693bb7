package com.privito.sdk.banner;

import android.support.annotation.NonNull;

/**
 * One step of the mediation answer: which network to ask, and how.
 */
public class MediationCommand {
    @NonNull
    private final CommandType type;
    @NonNull
    private final String adNetworkId;
    @NonNull
    private final String requestData;

    public MediationCommand(@NonNull CommandType type, @NonNull String adNetworkId, @NonNull String requestData) {
        this.type = type;
        this.adNetworkId = adNetworkId;
        this.requestData = requestData;
    }

    @NonNull
    public CommandType getType() {
        return type;
    }

    @NonNull
    public String getAdNetworkId() {
        return adNetworkId;
    }

    /**
     * Echoed to the ad server with get-ad.
     */
    @NonNull
    public String getRequestData() {
        return requestData;
    }
}
