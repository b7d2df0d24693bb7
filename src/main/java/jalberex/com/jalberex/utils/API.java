/*
 * Holds the converter server address and sends form-encoded HTTP requests to a given URL.
 * sendConvertRequest runs each request on a new thread. It passes the outcome back through a
 * Handler on the main looper, so ServerResponseListener callbacks run on the main thread. A 2xx
 * reply's body goes to responseListener; other statuses and exceptions go to errorListener with
 * the status or 0. serverUrl is static, so setServerUrl changes it for every later caller.
 * getRingtoneUrl builds a search link that does not use serverUrl.
 */
package jalberex.com.jalberex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jalberex.com.jalberex.interfaces.ServerResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The converter server's address and requests to it.
 */
public class API {

    /**
     * Shared preferences file name; Utils reads the downloads count from this file.
     */
    public static final String PREFERENCE_FILE_NAME = "JALBEREX_PREFERENCES";
    /**
     * Only METHOD_GET is compared, so any other value sends a POST.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    @NonNull
    private static String serverUrl = "https://api.converter.example";

    @NonNull
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Points the app at another converter server, such as a stand-in on loopback.
     */
    public static void setServerUrl(@NonNull String url) {
        serverUrl = url;
    }

    @NonNull
    public static String getRingtoneUrl(@Nullable String title) {
        // Uri.encode percent-encodes the title so it cannot break the query; for example, "a b&c"
        // becomes "a%20b%26c".
        return "http://app.toneshub.com/?cid=3032&q=" + Uri.encode(title);
    }

    /**
     * Sends the params form-encoded (in the query for METHOD_GET, in the body otherwise) off the
     * main thread; the listener is called on the main thread.
     */
    public static void sendConvertRequest(@NonNull Context context, @Nullable final Map<String, String> params, @NonNull final String url,
                                          final int method, @NonNull final ServerResponseListener listener) {
        // The Handler is built before the thread starts, so the result is posted to the main
        // looper whichever thread calls this.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // status starts at 0 and stays 0 when the connection fails before a response code
                // is read.
                int status = 0;
                String body = null;
                try {
                    Uri.Builder form = new Uri.Builder();
                    if (params != null) {
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            form.appendQueryParameter(param.getKey(), param.getValue());
                        }
                    }
                    // appendQueryParameter percent-encodes each pair, so {title: "a b"} gives
                    // "title=a%20b". The code below allows for query being null when there are no
                    // params.
                    String query = form.build().getEncodedQuery();
                    boolean isGet = method == METHOD_GET;
                    // For GET the query follows "?", as in url?title=a%20b. A null query leaves
                    // the bare url.
                    HttpURLConnection connection = (HttpURLConnection) new URL(isGet && query != null ? url + "?" + query : url).openConnection();
                    // The connect timeout is 15 s and the read timeout 60 s, both in milliseconds.
                    // Going past either throws, which ends in errorListener(0).
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    if (!isGet) {
                        // With output enabled, HttpURLConnection sends a POST with the form as its
                        // body. A null query sends an empty body.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write((query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    status = connection.getResponseCode();
                    // Integer division picks the status class. 204/100 = 2 counts as success with
                    // an empty body. 404/100 = 4 leaves body null, so the listener gets 404.
                    if (status / 100 == 2) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            // read returns -1 at the end of the stream, which ends the loop.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                bytes.write(buffer, 0, n);
                            }
                        }
                        // The body is decoded as UTF-8 whatever charset the server declares.
                        body = bytes.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // A failure while reading the body leaves body null, so errorListener(0)
                    // follows even though a 2xx status was read.
                    status = 0;
                }
                // The posted Runnable tests the body, not the status, so a 2xx reply with an empty
                // body still goes to responseListener.
                final String response = body;
                final int errorCode = status;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            listener.responseListener(response);
                        } else {
                            listener.errorListener(errorCode);
                        }
                    }
                });
            }
        }).start();
    }
}
