/*
 * Answer that carries an ad as a flat map of string fields copied from the JSON "ad" object,
 * beside the common status and handshake. Its Parser builds the map after ApiResponse.Parser has
 * read the shared fields.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Handshake;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ad itself, as the string fields of the answer's "ad" object.
 */
public class GetAdResponse extends ApiResponse {
    @NonNull
    private final Map<String, String> params;

    private GetAdResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake, @NonNull Map<String, String> params) {
        super(status, handshake);
        this.params = params;
    }

    @NonNull
    public Map<String, String> getParams() {
        return params;
    }

    public static class Parser extends ApiResponse.Parser {

        public Parser(@NonNull String body) {
            super(body);
        }

        @NonNull
        @Override
        protected ApiResponse build(@NonNull JSONObject json, @NonNull ResponseStatus status, @Nullable Handshake handshake) {
            // The map stays empty, not null, when "ad" is missing or is not an object.
            Map<String, String> params = new HashMap<>();
            JSONObject ad = json.optJSONObject("ad");
            if (ad != null) {
                for (Iterator<String> keys = ad.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString gives non-string values as text, so a number 5 is stored as "5".
                    params.put(key, ad.optString(key));
                }
            }
            return new GetAdResponse(status, handshake, params);
        }
    }
}
