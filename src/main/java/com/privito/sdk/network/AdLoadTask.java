/*
 * Runs one get-ad request for a banner placement and turns a successful response into an AdData
 * that callers read back after load returns. The public constructor builds a GetAdCall from the
 * placement's id, type and size. load executes that call on a worker thread and wraps server
 * failures, response failures and any non-OK status in IOException. It then maps the response
 * parameters through the nested parser into an AdData stored with the mediation token. Both
 * mutable fields are volatile, so a value written by the loading thread is visible to other
 * threads.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.privito.sdk.banner.AdData;
import com.privito.sdk.banner.BannerConfig;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.response.GetAdResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;
import java.util.Map;

public class AdLoadTask implements AdLoader.Loadable {

    @NonNull private final Context context;
    @NonNull private final String mediationToken;
    @NonNull private final GetAdCall getAdCall;

    /**
     * Stays null until a load finishes successfully; volatile so a thread other than the loader
     * sees the assignment once load returns.
     */
    @Nullable private volatile AdData loadedAd;

    /**
     * Set by cancel and reported by isCancelled; volatile so a flag set on one thread is seen by
     * another.
     */
    private volatile boolean cancelled;

    public AdLoadTask(@NonNull Context context, @NonNull BannerConfig adPlaceConfig, @NonNull String mediationToken,
                      @NonNull String requestData) {
        this(context, mediationToken, new GetAdCall(
                adPlaceConfig.getId(), adPlaceConfig.getType(), adPlaceConfig.getSize(),
                mediationToken, requestData));
    }

    /**
     * Takes a ready GetAdCall, so the network call can be supplied directly instead of being built
     * from a BannerConfig.
     */
    @VisibleForTesting
    AdLoadTask(@NonNull Context context, @NonNull String mediationToken,
               @NonNull GetAdCall getAdCall) {
        this.context = context;
        this.mediationToken = mediationToken;
        this.getAdCall = getAdCall;
    }

    @Nullable
    public AdData getLoadedAd() {
        return loadedAd;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        GetAdResponse response;
        try {
            // The cast holds because GetAdCall.parseResponse returns the GetAdResponse produced by
            // its parser.
            response = (GetAdResponse) getAdCall.execute(context);
        } catch (ServerException | ResponseException e) {
            throw new IOException(e);
        }

        if (response.getStatus() == ResponseStatus.OK) {
            // build returns null when the required adNetworkId is missing or empty, and that case
            // becomes the parsing IOException below.
            AdResponse adResponse = new AdResponse.AdResponseParser(response.getParams()).build();
            if (adResponse == null) {
                throw new IOException("Parsing exception in server response");
            } else {
                loadedAd = new AdData(mediationToken, adResponse.adNetworkId,
                        adResponse.html, adResponse.videoUrl, adResponse.vast,
                        adResponse.nativeData);
            }
        } else {
            // Any status other than OK, EMPTY included, fails the load, and loadedAd keeps
            // whatever value it had before.
            throw new IOException("Server response status is: " + response.getStatus());
        }
    }

    /**
     * Immutable holder for the response fields that load copies into AdData; the parser only
     * creates it with a non-empty adNetworkId.
     */
    private static class AdResponse {

        @NonNull
        private final String adNetworkId;
        @Nullable
        private final String html;
        @Nullable
        private final String videoUrl;
        @Nullable
        private final String vast;
        @Nullable
        private final NativeAdData nativeData;

        private AdResponse(@NonNull String adNetworkId, @Nullable String html, @Nullable String videoUrl,
                           @Nullable String vast, @Nullable NativeAdData nativeData) {
            this.adNetworkId = adNetworkId;
            this.html = html;
            this.videoUrl = videoUrl;
            this.vast = vast;
            this.nativeData = nativeData;
        }

        private static class AdResponseParser {

            @Nullable
            private final String adNetworkId;
            @Nullable
            private final String html;
            @Nullable
            private final String videoUrl;
            @Nullable
            private final String vast;
            @Nullable
            private final NativeAdData.Builder nativeData;

            /**
             * Each field is read straight from the string map, so an absent key gives null; the
             * native builder receives the whole map.
             */
            private AdResponseParser(@NonNull Map<String, String> params) {
                this.adNetworkId = params.get("adNetworkId");
                this.html = params.get("html");
                this.videoUrl = params.get("videoUrl");
                this.vast = params.get("vast");
                this.nativeData = new NativeAdData.Builder(params);
            }

            @Nullable
            private AdResponse build() {
                // Returns null unless adNetworkId is non-empty; because && binds tighter than ||,
                // the three empty-content checks form one group that is OR-ed with the native
                // builder test.
                return !TextUtils.isEmpty(adNetworkId) && (TextUtils.isEmpty(html) && TextUtils.isEmpty(videoUrl)
                        && TextUtils.isEmpty(vast) || nativeData != null)
                        ? new AdResponse(adNetworkId, html, videoUrl, vast,
                        nativeData == null ? null : nativeData.build()) : null;
            }
        }
    }
}
