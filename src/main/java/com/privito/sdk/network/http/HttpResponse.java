package com.privito.sdk.network.http;

import android.support.annotation.Nullable;

/**
 * Status code and body of an answer.
 */
public final class HttpResponse {
    private final int code;
    @Nullable private final String body;

    HttpResponse(int code, @Nullable String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getBody() {
        return body;
    }
}
