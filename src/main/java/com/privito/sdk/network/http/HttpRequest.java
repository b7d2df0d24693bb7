/*
 * Immutable HTTP call that HttpClient reads within the same package, made through
 * HttpRequestBuilder. The method defaults to GET, the body may stay null, and build throws
 * IllegalStateException when no URL has been set.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One HTTP call: method, address and an optional body.
 */
public final class HttpRequest {
    @NonNull final HttpMethod method;
    @NonNull final String url;
    /**
     * Null means nothing is written and no Content-Type header is set.
     */
    @Nullable final HttpBody body;

    private HttpRequest(@NonNull HttpMethod method, @NonNull String url, @Nullable HttpBody body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public static final class HttpRequestBuilder {
        /**
         * GET unless setMethod is called.
         */
        @NonNull private HttpMethod method = HttpMethod.GET;
        @Nullable private String url;
        @Nullable private HttpBody body;

        @NonNull
        public HttpRequestBuilder setMethod(@NonNull HttpMethod method) {
            this.method = method;
            return this;
        }

        @NonNull
        public HttpRequestBuilder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public HttpRequestBuilder setBody(@Nullable HttpBody body) {
            // Passing null clears a body set earlier.
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // The URL is the only part build requires.
            if (url == null) {
                throw new IllegalStateException("url");
            }
            return new HttpRequest(method, url, body);
        }
    }
}
