/*
 * Downloads an image over HttpURLConnection with 15-second connect and read timeouts and passes
 * the stream to BitmapDecoder. Every IOException is logged as a warning and turned into null,
 * whether it comes from a malformed URL, a timeout or an error status that makes getInputStream
 * throw. Callers therefore treat a missing image as absent rather than as a failure.
 */
package com.privito.sdk.network;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.utils.PrivitoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an ad's image and decodes it; null when it can't be had.
 */
public final class ImageLoader {
    private static final int TIMEOUT_MILLIS = 15_000;

    private ImageLoader() {
    }

    @WorkerThread
    @Nullable
    public static Bitmap load(@NonNull String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return BitmapDecoder.decode(in);
            } finally {
                // Runs after the stream has been closed, whether decoding returned or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            PrivitoLogger.warn("Image not loaded from " + url + ": " + e.getMessage());
            return null;
        }
    }
}
