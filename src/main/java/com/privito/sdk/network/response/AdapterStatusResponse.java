/*
 * Server acknowledgement for a reported adapter status, carrying only the common status and
 * handshake. Its Parser lets ApiResponse.Parser read those fields and adds nothing in build.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Handshake;
import com.privito.sdk.mediation.ResponseStatus;

import org.json.JSONObject;

/**
 * The ad server's receipt for an adapter status.
 */
public class AdapterStatusResponse extends ApiResponse {

    private AdapterStatusResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake) {
        super(status, handshake);
    }

    public static class Parser extends ApiResponse.Parser {

        public Parser(@NonNull String body) {
            super(body);
        }

        @NonNull
        @Override
        protected ApiResponse build(@NonNull JSONObject json, @NonNull ResponseStatus status, @Nullable Handshake handshake) {
            // Other JSON fields are ignored, and a failed status still yields a response for the
            // caller to check.
            return new AdapterStatusResponse(status, handshake);
        }
    }
}
