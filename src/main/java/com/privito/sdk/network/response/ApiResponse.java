/*
 * Base for ad server answers: holds the parsed ResponseStatus and an optional Handshake, and
 * defines a template Parser. Parser.parse reads the common fields from the JSON body, then passes
 * the same JSONObject to the subclass's build for its own fields. Any JSON or enum-name failure,
 * including one thrown inside build, reaches the caller as a ResponseException.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Handshake;
import com.privito.sdk.mediation.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every ad server answer carries: its status and, when the server renews it, a handshake.
 */
public abstract class ApiResponse {
    @NonNull
    private final ResponseStatus status;
    @Nullable
    private final Handshake handshake;

    protected ApiResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake) {
        this.status = status;
        this.handshake = handshake;
    }

    @NonNull
    public ResponseStatus getStatus() {
        return status;
    }

    @Nullable
    public Handshake getHandshake() {
        return handshake;
    }

    /**
     * Reads {"status": name, "handshake": {"key", "ttl" seconds}} and hands the rest to build.
     */
    public abstract static class Parser {
        @NonNull
        private final String body;

        protected Parser(@NonNull String body) {
            this.body = body;
        }

        @NonNull
        public ApiResponse parse() throws ResponseException {
            try {
                JSONObject json = new JSONObject(body);
                // valueOf needs the exact enum constant name; an unknown or differently cased name
                // throws IllegalArgumentException, which is wrapped below.
                ResponseStatus status = ResponseStatus.valueOf(json.getString("status"));
                JSONObject key = json.optJSONObject("handshake");
                // A handshake object that is present but lacks "key" or "ttl" fails the whole
                // parse rather than giving a null handshake.
                Handshake handshake = key == null ? null : new Handshake(key.getString("key"), key.getLong("ttl"));
                return build(json, status, handshake);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException is caught with JSONException so a bad enum name is
                // reported the same way as malformed JSON.
                throw new ResponseException(e);
            }
        }

        /**
         * Called only after status and handshake were read; any JSONException it throws is wrapped
         * by parse.
         */
        @NonNull
        protected abstract ApiResponse build(@NonNull JSONObject json, @NonNull ResponseStatus status,
                                             @Nullable Handshake handshake) throws JSONException;
    }
}
