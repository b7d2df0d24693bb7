/*
 * Keeps one process-wide registry of endpoint strings keyed by placement id, plus a static
 * handshake base URL. A trailing slash is added to each endpoint when it is missing, while one
 * trailing slash is removed from the handshake URL, so callers can build paths on each of them the
 * same way.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.utils.PrivitoLogger;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EndpointMap {
    @NonNull
    public static final String ENDPOINT = "https://api.adnetwork.example";
    @NonNull
    private static final EndpointMap INSTANCE = new EndpointMap();
    @NonNull
    private static String handshakeURL = ENDPOINT;
    /**
     * A concurrent map, so puts and lookups from different threads need no outside locking; it
     * rejects null keys and values, which putEndpoint screens out before calling put.
     */
    @NonNull
    private final Map<String, String> endpointMap = new ConcurrentHashMap<>();

    private EndpointMap() {
        //prohibit constructing
    }

    @NonNull
    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    @NonNull
    public static String getHandshakeUrl() {
        return handshakeURL;
    }

    public static void setHandshakeUrl(@NonNull String handshakeURL) throws NoSuchFieldException, IllegalAccessException {
        Field urlField = EndpointMap.class.getDeclaredField("handshakeURL");
        urlField.setAccessible(true);
        // Only one trailing slash is stripped: "base/" becomes "base", and "base//" becomes
        // "base/".
        urlField.set(null, handshakeURL.endsWith("/") ? handshakeURL.substring(0, handshakeURL.length() - 1) : handshakeURL);
    }

    public void putEndpoint(@Nullable String adPlaceId, @Nullable String endpoint) {
        if (adPlaceId == null || endpoint == null) {
            PrivitoLogger.debug("Not correct values for endpoint");
            return;
        }
        // "base" is stored as "base/", and "base/" is stored unchanged.
        String correctEndpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        endpointMap.put(adPlaceId, correctEndpoint);
    }

    @Nullable
    public String getEndpoint(String adPlaceId) {
        return endpointMap.containsKey(adPlaceId) ? endpointMap.get(adPlaceId) : null;
    }

}
