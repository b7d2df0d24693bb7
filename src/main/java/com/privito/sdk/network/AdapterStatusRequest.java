/*
 * Reports an adapter status for one ad network and mediation token of a placement to the
 * adapter-status endpoint. It reuses AdRequest.execute for the do-not-disturb check, the handshake
 * and the POST. It supplies the URL from Endpoints, a JSON body from its own builder, and a parser
 * that yields an AdapterStatusResponse.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.network.response.AdapterStatusResponse;
import com.privito.sdk.network.response.ApiResponse;
import com.privito.sdk.network.response.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw AdRequest type, so execute returns ApiResponse and callers cast it to
 * AdapterStatusResponse, which parseResponse produces.
 */
public class AdapterStatusRequest extends AdRequest {

    @NonNull protected final String adNetworkId;
    @NonNull protected final String mediationToken;
    @NonNull private final AdapterStatus adapterStatus;

    public AdapterStatusRequest(@NonNull String adPlaceId,
                                @NonNull BannerType bannerType,
                                @NonNull String mediationToken,
                                @NonNull String adNetworkId,
                                @NonNull AdapterStatus adapterStatus) {
        super(adPlaceId, bannerType);
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
        this.adapterStatus = adapterStatus;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return Endpoints.getAdapterStatusUrl(adPlaceId);
    }

    @NonNull
    @Override
    protected String buildBody(@NonNull Context context) throws ServerException {
        // The setter order does not matter because each setter only stores its value; build runs
        // later, after the handshake check in execute.
        return new AdapterRequestBuilder()
                .setAdPlaceId(adPlaceId)
                .setAdNetworkId(adNetworkId)
                .setAdapterStatus(adapterStatus)
                .setMediationToken(mediationToken)
                .build(context);
    }

    @NonNull
    @Override
    protected ApiResponse parseResponse(@NonNull String body) throws ResponseException {
        return parseAdapterResponse(body);
    }

    @NonNull
    protected AdapterStatusResponse parseAdapterResponse(@NonNull String body) throws ResponseException {
        // A parse failure surfaces as ResponseException, which execute rethrows after resetting
        // the placement's handshake.
        return (AdapterStatusResponse) new AdapterStatusResponse.Parser(body).parse();
    }

    @NonNull
    @Override
    public HandshakeRequest getEndpoint() {
        return super.getEndpoint();
    }

    /**
     * Body with the base inventory, adPlace and handshake fields, plus adNetworkId, adapterStatus
     * and mediationToken.
     */
    private static final class AdapterRequestBuilder extends HandshakeRequestBody {

        @Nullable
        private AdapterStatus adapterStatus;
        @Nullable
        private String adNetworkId;
        @Nullable
        private String mediationToken;

        @NonNull
        private AdapterRequestBuilder setAdPlaceId(@NonNull String adPlaceId) {
            this.adPlaceId = adPlaceId;
            return this;
        }

        @NonNull
        private AdapterRequestBuilder setAdNetworkId(@Nullable String adNetworkId) {
            this.adNetworkId = adNetworkId;
            return this;
        }

        @NonNull
        private AdapterRequestBuilder setAdapterStatus(@Nullable AdapterStatus adapterStatus) {
            this.adapterStatus = adapterStatus;
            return this;
        }

        @NonNull
        private AdapterRequestBuilder setMediationToken(@Nullable String mediationToken) {
            this.mediationToken = mediationToken;
            return this;
        }

        @NonNull
        @WorkerThread
        private String build(@NonNull Context context) throws ServerException {
            try {
                JSONObject json = buildBaseJson(context);
                json.put("adNetworkId", adNetworkId);
                // The enum is sent by its constant name; a null status passes null, which leaves
                // the key out of the JSON.
                json.put("adapterStatus", adapterStatus == null ? null : adapterStatus.name());
                json.put("mediationToken", mediationToken);
                return json.toString();
            } catch (JSONException e) {
                // Wrapped so that buildBody only throws ServerException.
                throw new ServerException(e);
            }
        }
    }
}
