/*
 * Holds the possibly null body text of an HTTP answer; only code in this package can create one.
 */
package com.privito.sdk.network.http;

import android.support.annotation.Nullable;

/**
 * The body of an answer.
 */
public final class HttpResponse {
    @Nullable private final String body;

    HttpResponse(@Nullable String body) {
        this.body = body;
    }

    @Nullable
    public String getBody() {
        return body;
    }
}
