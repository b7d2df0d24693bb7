/*
 * Requests an ad for a placement from the get-ad endpoint, as used by AdLoadTask. Through
 * AdRequest.execute it gets the do-not-disturb check, the handshake and the POST. Its body adds
 * the caller's request data and mediation token to the base JSON. The addExtras hook puts the
 * banner size into the adPlace object, and the parser turns the reply into a GetAdResponse.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.network.response.ApiResponse;
import com.privito.sdk.network.response.GetAdResponse;
import com.privito.sdk.network.response.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdCall extends AdRequest {

    @NonNull private final String mediationToken;
    @NonNull private final String requestData;

    /**
     * May be null, in which case the adPlace size object is sent empty.
     */
    @Nullable private final BannerSize bannerSize;

    public GetAdCall(@NonNull String adPlaceId,
                     @NonNull BannerType bannerType,
                     @Nullable BannerSize bannerSize,
                     @NonNull String mediationToken,
                     @NonNull String requestData) {
        super(adPlaceId, bannerType);
        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return Endpoints.getAdUrl(adPlaceId);
    }

    @NonNull
    @Override
    protected String buildBody(@NonNull Context context) throws ServerException {
        // bannerType is passed only so buildSize can orient a video size; it is not sent as a
        // field of its own.
        return new GetAdRequestBuilder()
                .setAdPlaceId(adPlaceId)
                .setBannerType(bannerType)
                .setBannerSize(bannerSize)
                .setMediationToken(mediationToken)
                .setRequestData(requestData)
                .build(context);
    }

    @NonNull
    @Override
    protected ApiResponse parseResponse(@NonNull String body) throws ResponseException {
        return parseGetAdResponse(body);
    }

    @NonNull
    protected GetAdResponse parseGetAdResponse(@NonNull String body) throws ResponseException {
        // Parse failures throw ResponseException, which execute rethrows after resetting the
        // handshake.
        return (GetAdResponse) new GetAdResponse.Parser(body).parse();
    }

    @NonNull
    @Override
    public HandshakeRequest getEndpoint() {
        return super.getEndpoint();
    }

    /**
     * Body with the base inventory, the handshake key when valid, an adPlace carrying id and size,
     * and requestData and mediationToken at the top level.
     */
    private static final class GetAdRequestBuilder extends HandshakeRequestBody {

        @Nullable
        private String requestData;
        @Nullable
        private String mediationToken;
        @Nullable
        private BannerSize bannerSize;
        @Nullable
        private BannerType bannerType;

        @NonNull
        private GetAdRequestBuilder setAdPlaceId(@NonNull String adPlaceId) {
            this.adPlaceId = adPlaceId;
            return this;
        }

        @NonNull
        private GetAdRequestBuilder setRequestData(@Nullable String requestData) {
            this.requestData = requestData;
            return this;
        }

        @NonNull
        private GetAdRequestBuilder setMediationToken(@Nullable String mediationToken) {
            this.mediationToken = mediationToken;
            return this;
        }

        @NonNull
        private GetAdRequestBuilder setBannerSize(@Nullable BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        private GetAdRequestBuilder setBannerType(@Nullable BannerType bannerType) {
            this.bannerType = bannerType;
            return this;
        }

        @WorkerThread
        @NonNull
        private String build(@NonNull Context context) throws ServerException {
            try {
                JSONObject json = buildBaseJson(context);
                // A null requestData or mediationToken leaves that key out, since org.json drops
                // null values.
                json.put("requestData", requestData);
                json.put("mediationToken", mediationToken);
                return json.toString();
            } catch (JSONException e) {
                throw new ServerException(e);
            }
        }

        /**
         * Called by RequestBody.buildAdPlace while buildBaseJson runs, so the size lands inside
         * "adPlace" beside "id".
         */
        @Override
        protected void addExtras(@NonNull Context context, @NonNull JSONObject adPlace) throws JSONException {
            adPlace.put("size", RequestJson.buildSize(context, bannerSize, bannerType));
        }
    }
}
