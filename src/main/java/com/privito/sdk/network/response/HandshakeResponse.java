/*
 * Answer with a placement's settings: an optional endpoint, do-not-disturb span and stream ad
 * positioning, on top of the common status and handshake. Its Parser reads these after
 * ApiResponse.Parser, and each one left out of the JSON leaves its public field null.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.DoNotDisturb;
import com.privito.sdk.banner.Handshake;
import com.privito.sdk.banner.StreamAdPositioning;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place's settings: its endpoint, handshake, do-not-disturb span and stream positioning.
 */
public class HandshakeResponse extends ApiResponse {
    /**
     * Public final fields read directly by callers; each is null when the answer omits that
     * setting.
     */
    @Nullable public final String endpoint;
    @Nullable public final DoNotDisturb doNotDisturb;
    @Nullable public final StreamAdPositioning positioning;

    private HandshakeResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake, @Nullable String endpoint,
                              @Nullable DoNotDisturb doNotDisturb, @Nullable StreamAdPositioning positioning) {
        super(status, handshake);
        this.endpoint = endpoint;
        this.doNotDisturb = doNotDisturb;
        this.positioning = positioning;
    }

    /**
     * Reads {"endpoint", "doNotDisturb": seconds, "positioning": {"positions": [..], "repeat"}}.
     */
    public static class Parser extends ApiResponse.Parser {

        public Parser(@NonNull String body) {
            super(body);
        }

        @NonNull
        @Override
        protected ApiResponse build(@NonNull JSONObject json, @NonNull ResponseStatus status,
                                    @Nullable Handshake handshake) throws JSONException {
            // optLong gives 0 when the key is missing or not numeric, which the return below
            // treats as no span.
            long dndSeconds = json.optLong("doNotDisturb");
            StreamAdPositioning positioning = null;
            JSONObject place = json.optJSONObject("positioning");
            if (place != null) {
                List<Integer> positions = new ArrayList<>();
                // Once "positioning" is present, "positions" is required; its absence or a
                // non-numeric entry throws JSONException and fails the whole parse.
                JSONArray array = place.getJSONArray("positions");
                for (int i = 0; i < array.length(); i++) {
                    positions.add(array.getInt(i));
                }
                // "repeat" falls back to 0 when missing.
                positioning = new StreamAdPositioning(positions, place.optInt("repeat"));
            }
            // The null fallback keeps a missing endpoint null rather than an empty string; a span
            // of 600 seconds gives a DoNotDisturb of 600, while 0 or a negative value gives none.
            return new HandshakeResponse(status, handshake, json.optString("endpoint", null),
                    dndSeconds > 0 ? new DoNotDisturb(dndSeconds) : null, positioning);
        }
    }
}
