/*
 * AdRequest subclass for the handshake, the one request that does not first need a handshake.
 * execute runs the base request, and only when the parsed status is OK does it record the returned
 * endpoint in EndpointMap and the handshake, do-not-disturb flag and positioning in
 * HandshakeStorage. Any other status returns the response without storing anything. The body is
 * the base JSON for the place plus the banner type's name, sent to the fixed handshake URL.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.response.HandshakeResponse;
import com.privito.sdk.network.response.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the handshake address for a place's settings and stores them: its endpoint in EndpointMap,
 * its handshake, do-not-disturb and positioning in HandshakeStorage.
 */
public class HandshakeRequest extends AdRequest<HandshakeResponse> {

    public HandshakeRequest(@NonNull String adPlaceId, @NonNull BannerType bannerType) {
        super(adPlaceId, bannerType);
    }

    @WorkerThread
    @NonNull
    @Override
    public HandshakeResponse execute(@NonNull Context context) throws ServerException, ResponseException {
        HandshakeResponse response = super.execute(context);
        // EMPTY and ERROR answers leave the stored state as it was.
        if (response.getStatus() == ResponseStatus.OK) {
            // Endpoints builds the place's other request URLs from this stored endpoint.
            EndpointMap.getInstance().putEndpoint(adPlaceId, response.endpoint);
            handshakeStorage.putAdPlaceSettings(adPlaceId, response.getHandshake(), response.doNotDisturb, response.positioning);
        }
        return response;
    }

    /**
     * The handshake is what the other requests wait for; it needs none itself.
     */
    @Override
    protected void ensureHandshake(@NonNull Context context) {
    }

    @NonNull
    @Override
    protected HandshakeResponse parseResponse(@NonNull String body) throws ResponseException {
        // The parser's result is cast, so it must produce a HandshakeResponse.
        return (HandshakeResponse) new HandshakeResponse.Parser(body).parse();
    }

    @NonNull
    @Override
    protected String buildUrl(@NonNull Context context) {
        // A fixed address, because no per-place endpoint exists before the handshake.
        return Endpoints.getHandshakeUrl();
    }

    @NonNull
    @Override
    protected String buildBody(@NonNull Context context) throws ServerException {
        RequestBody body = new RequestBody() {
            @Override
            protected void addExtras(@NonNull Context context, JSONObject json) throws JSONException {
                // The enum constant's name, as written in BannerType, goes under "type".
                json.put("type", bannerType.name());
            }
        };
        body.adPlaceId = adPlaceId;
        try {
            return body.buildBaseJson(context).toString();
        } catch (JSONException e) {
            // A JSON failure is reported as ServerException, the type that callers of execute
            // already handle.
            throw new ServerException(e);
        }
    }
}
