package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

/**
 * A request body and its content type.
 */
public final class HttpBody {
    @NonNull final String data;
    @NonNull final String contentType;

    public HttpBody(@NonNull String data, @NonNull String contentType) {
        this.data = data;
        this.contentType = contentType;
    }
}
