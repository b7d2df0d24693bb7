/*
 * Sends the chosen ad network id and mediation token for a placement to the mediation endpoint and
 * parses the reply as a MediationResponse. It adds no steps of its own: AdRequest.execute handles
 * do-not-disturb, the handshake and the POST, and the shared AdRequestBuilder writes the body.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.network.response.ApiResponse;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.network.response.ResponseException;

public class MediationRequest extends AdRequest {

    @NonNull protected final String adNetworkId;
    @NonNull protected final String mediationToken;

    public MediationRequest(@NonNull String adPlaceId,
                            @NonNull BannerType bannerType,
                            @NonNull String mediationToken,
                            @NonNull String adNetworkId) {
        super(adPlaceId, bannerType);
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return Endpoints.getMediationUrl(adPlaceId);
    }

    @NonNull
    @Override
    protected String buildBody(@NonNull Context context) throws ServerException {
        // The body holds the base inventory and adPlace JSON, the handshake key when one is valid,
        // and adNetworkId and mediationToken.
        return new AdRequestBuilder()
                .setAdNetworkId(adNetworkId)
                .setMediationToken(mediationToken)
                .setAdPlaceId(adPlaceId)
                .build(context);
    }

    @NonNull
    @Override
    protected ApiResponse parseResponse(@NonNull String body) throws ResponseException {
        return parseMediationResponse(body);
    }

    @NonNull
    protected MediationResponse parseMediationResponse(@NonNull String body) throws ResponseException {
        // Parse failures throw ResponseException, and execute resets the placement's handshake
        // before rethrowing it.
        return (MediationResponse) new MediationResponse.Parser(body).parse();
    }

    @NonNull
    @Override
    public HandshakeRequest getEndpoint() {
        return super.getEndpoint();
    }
}
