/*
 * Makes one blocking HTTP call per execute. It opens the connection, sets 15-second connect and
 * read timeouts and the method, and writes a UTF-8 body with its content type when one is given.
 * It then reads the whole response as a UTF-8 string. The connection is disconnected on every
 * path, including when an exception is thrown.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP over HttpURLConnection; a status of 400 or more is an IOException.
 */
public class HttpClient {

    private static final int TIMEOUT_MILLIS = 15_000;

    @WorkerThread
    @NonNull
    public HttpResponse execute(@NonNull HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.method.name());
            if (request.body != null) {
                // Output must be enabled before getOutputStream is called.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.body.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.data.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request when nothing has been written yet, as with a GET.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + request.url);
            }
            // Only statuses below 400 reach this point, so getInputStream returns the response
            // body.
            return new HttpResponse(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    @NonNull
    private static String read(@NonNull InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read returns -1; decoding happens only at the end,
            // so a multi-byte character split across two chunks stays whole.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
