/*
 * Builds ad server URLs: the handshake URL from EndpointMap's fixed handshake address, and the
 * others by appending a path to the endpoint that a successful handshake stored for the place.
 */
package com.privito.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.EndpointMap;

/**
 * Request addresses under the endpoint the handshake gave a place; null while it has none.
 */
public final class Endpoints {

    private Endpoints() {
    }

    @NonNull
    static String getHandshakeUrl() {
        return EndpointMap.getHandshakeUrl() + "/handshake";
    }

    @Nullable
    static String getMediationUrl(@NonNull String adPlaceId) {
        return build(adPlaceId, "mediation");
    }

    @Nullable
    static String getAdapterStatusUrl(@NonNull String adPlaceId) {
        return build(adPlaceId, "adapter-status");
    }

    @Nullable
    static String getAdUrl(@NonNull String adPlaceId) {
        return build(adPlaceId, "get-ad");
    }

    @Nullable
    private static String build(@NonNull String adPlaceId, @NonNull String path) {
        String endpoint = EndpointMap.getInstance().getEndpoint(adPlaceId);
        // Plain concatenation with no separator added, unlike the handshake URL's leading slash; a
        // null endpoint, meaning no handshake has stored one yet, gives null.
        return endpoint == null ? null : endpoint + path;
    }
}
