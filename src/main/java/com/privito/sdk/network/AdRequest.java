/*
 * Base of the SDK's POST calls to the ad server for one ad placement, together with the handshake
 * bookkeeping they share. execute first refuses placements marked do-not-disturb, then runs a
 * handshake request when the stored handshake is not valid. Only after that does it ask the
 * subclass for the URL and JSON body, post them, and have the subclass parse the reply. The parsed
 * status decides whether the reply's handshake is stored or the placement's handshake is reset,
 * and any failure inside the request also resets it. The nested body builders assemble the shared
 * JSON: inventory, an adPlace object with subclass extras, and the stored handshake key.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.privito.sdk.banner.Handshake;
import com.privito.sdk.banner.HandshakeStorage;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.http.HttpBody;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpMethod;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.response.ApiResponse;
import com.privito.sdk.network.response.ResponseException;
import com.privito.sdk.utils.PrivitoLogger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AdRequest<T extends ApiResponse> {

    @NonNull protected final String adPlaceId;
    @NonNull protected final BannerType bannerType;
    @NonNull private final HttpClient httpClient;
    @NonNull protected final HandshakeStorage handshakeStorage;
    /**
     * Created lazily by getEndpoint and reused for later handshakes made by this request object.
     */
    @Nullable private HandshakeRequest endpoint;

    /**
     * Uses the shared HandshakeStorage instance and a new HttpClient for each request object.
     */
    public AdRequest(@NonNull String adPlaceId,
                     @NonNull BannerType bannerType) {
        this(adPlaceId, bannerType, HandshakeStorage.getInstance(), new HttpClient());
    }

    @VisibleForTesting
    AdRequest(@NonNull String adPlaceId,
              @NonNull BannerType bannerType,
              @NonNull HandshakeStorage handshakeStorage,
              @NonNull HttpClient httpClient) {
        this.adPlaceId = adPlaceId;
        this.bannerType = bannerType;
        this.httpClient = httpClient;
        this.handshakeStorage = handshakeStorage;
    }

    /**
     * In the worker thread.
     */
    @WorkerThread
    @NonNull
    public T execute(@NonNull Context context) throws ServerException, ResponseException {
        // Checked before any network work, so a placement in do-not-disturb state never triggers a
        // handshake or a post.
        if (handshakeStorage.isDoNotDisturb(adPlaceId)) {
            throw new ServerException("Endpoint DND for <" + adPlaceId + ">");
        }

        // Runs before the body is built because HandshakeRequestBody reads the stored handshake
        // key; it sits outside the try, so its exceptions propagate without a handshake reset.
        ensureHandshake(context);

        try {
            final String url = buildUrl(context);
            // Covers both a null and an empty URL from the subclass; the catch below then resets
            // the handshake.
            if (TextUtils.isEmpty(url)) {
                throw new ServerException("Endpoint not found for <" + adPlaceId + ">");
            }

            final String data = buildBody(context);
            PrivitoLogger.debug(String.format("Thread name: %s, REQUEST: url %s [%s]", Thread.currentThread().getName(), url, data));
            final String body = httpClient.execute(new HttpRequest.HttpRequestBuilder()
                    .setMethod(HttpMethod.POST)
                    .setUrl(url)
                    .setBody(new HttpBody(data, "application/json"))
                    .build()).getBody();
            PrivitoLogger.debug(String.format("Thread name: %s, RESPONSE: %s", Thread.currentThread().getName(), body));

            // A missing HTTP body is parsed as the empty string, so parseResponse always gets a
            // non-null argument.
            final T parsedResponse = parseResponse(body == null ? "" : body);
            // The handshake is kept only for successful or empty responses
            if (parsedResponse.getStatus() == ResponseStatus.OK || parsedResponse.getStatus() == ResponseStatus.EMPTY) {
                handshakeStorage.putHandshake(adPlaceId, parsedResponse.getHandshake());
            } else {
                // Any other status drops the stored handshake, so the next execute performs a
                // fresh handshake first.
                handshakeStorage.resetHandshake(adPlaceId);
            }

            return parsedResponse;
        } catch (ServerException | ResponseException e) {
            // Rethrown unchanged after the reset, so callers still see the original exception
            // type.
            handshakeStorage.resetHandshake(adPlaceId);
            throw e;
        } catch (IOException e) {
            handshakeStorage.resetHandshake(adPlaceId);
            // I/O failures from the HTTP client are wrapped, so execute only declares
            // ServerException and ResponseException.
            throw new ServerException(e);
        }
    }

    /**
     * Does nothing when HandshakeStorage already holds a valid handshake for this placement;
     * otherwise it executes the handshake request.
     */
    protected void ensureHandshake(@NonNull Context context) throws ServerException, ResponseException {
        if (!handshakeStorage.hasValidHandshake(adPlaceId)) {
            getEndpoint().execute(context);
        }
    }

    @NonNull
    public HandshakeRequest getEndpoint() {
        if (endpoint == null) {
            endpoint = new HandshakeRequest(adPlaceId, bannerType);
        }
        return endpoint;
    }

    /**
     * The returned object's getStatus and getHandshake drive the storage update in execute.
     */
    @NonNull
    protected abstract T parseResponse(@NonNull String body) throws ResponseException;
    /**
     * Returning null or an empty string makes execute throw ServerException.
     */
    @Nullable
    protected abstract String buildUrl(@NonNull Context context);
    /**
     * Called after the handshake check, so body builders can include the current key.
     */
    @NonNull
    protected abstract String buildBody(@NonNull Context context) throws ServerException;

    /**
     * Builds the JSON common to every request: "inventory" from RequestJson.buildRequestJson, and
     * "adPlace" holding the placement id plus whatever addExtras adds.
     */
    abstract static class RequestBody {

        @Nullable
        protected String adPlaceId;

        @WorkerThread
        @NonNull
        protected JSONObject buildBaseJson(@NonNull Context context) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("inventory", RequestJson.buildRequestJson(context));
            json.put("adPlace", buildAdPlace(context));
            return json;
        }

        @NonNull
        private JSONObject buildAdPlace(@NonNull Context context) throws JSONException {
            JSONObject adPlace = new JSONObject();
            // org.json removes a key whose value is null, so an unset adPlaceId gives an adPlace
            // without "id".
            adPlace.put("id", adPlaceId);
            addExtras(context, adPlace);
            return adPlace;
        }

        /**
         * Hook for subclasses to add fields inside adPlace; the default adds nothing.
         */
        protected void addExtras(@NonNull Context context, JSONObject json) throws JSONException {

        }
    }

    abstract static class HandshakeRequestBody extends RequestBody {

        @NonNull
        @Override
        protected JSONObject buildBaseJson(@NonNull Context context) throws JSONException {
            JSONObject json = super.buildBaseJson(context);
            // The key is added only for a non-empty adPlaceId with a valid stored handshake, as
            // {"handshake": {"key": ...}}; otherwise the request goes out without it.
            if (!TextUtils.isEmpty(adPlaceId) && HandshakeStorage.getInstance().hasValidHandshake(adPlaceId)) {
                Handshake handshake = HandshakeStorage.getInstance().getHandshake(adPlaceId);
                if (handshake != null) {
                    json.put("handshake", RequestJson.buildKey(handshake.getKey()));
                }
            }
            return json;
        }
    }

    /**
     * Body for requests that send adNetworkId and mediationToken beside the base fields; a null
     * value leaves its key out of the JSON.
     */
    static final class AdRequestBuilder extends HandshakeRequestBody {

        @Nullable
        private String adNetworkId;
        @Nullable
        private String mediationToken;

        protected AdRequestBuilder() {
        }

        @NonNull
        protected AdRequestBuilder setAdPlaceId(@NonNull String adPlaceId) {
            this.adPlaceId = adPlaceId;
            return this;
        }

        @NonNull
        protected AdRequestBuilder setAdNetworkId(@Nullable String adNetworkId) {
            this.adNetworkId = adNetworkId;
            return this;
        }

        @NonNull
        protected AdRequestBuilder setMediationToken(@Nullable String mediationToken) {
            this.mediationToken = mediationToken;
            return this;
        }

        @NonNull
        @WorkerThread
        protected String build(@NonNull Context context) throws ServerException {
            try {
                JSONObject json = buildBaseJson(context);
                json.put("adNetworkId", adNetworkId);
                json.put("mediationToken", mediationToken);
                return json.toString();
            } catch (JSONException e) {
                // JSON failures become ServerException, so buildBody keeps its declared exception.
                throw new ServerException(e);
            }
        }
    }

}
