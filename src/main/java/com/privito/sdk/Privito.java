package com.privito.sdk;

import android.support.annotation.NonNull;

/**
 * SDK facts shared by the requests.
 */
public final class Privito {

    private Privito() {
    }

    @NonNull
    public static String sdkVersion() {
        return "1.0";
    }
}
