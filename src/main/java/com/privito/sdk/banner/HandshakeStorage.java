/*
 * Caches, for each ad placement id, the handshake together with its do-not-disturb and stream
 * positioning settings, in one process-wide concurrent map. putAdPlaceSettings creates or replaces
 * an entry. putHandshake can only refresh the handshake of an entry that already exists, and it
 * keeps that entry's other two settings. The query methods treat a missing placement as expired,
 * not valid and not in do-not-disturb mode.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandshakeStorage {
    @NonNull
    private static final HandshakeStorage INSTANCE = new HandshakeStorage();
    @NonNull
    private final Map<String, AdPlaceSettings> data = new ConcurrentHashMap<>();

    private HandshakeStorage() {
        //prohibit constructing
    }

    @NonNull
    public static HandshakeStorage getInstance() {
        return INSTANCE;
    }

    public void putAdPlaceSettings(@NonNull String adPlaceId,
                                   @Nullable Handshake handshake,
                                   @Nullable DoNotDisturb doNotDisturb,
                                   @Nullable StreamAdPositioning streamAdPositioning) {
        // A null handshake leaves any existing entry untouched, so every stored entry has a
        // non-null handshake, which the query methods rely on when they dereference it.
        if (handshake != null) {
            data.put(adPlaceId, new AdPlaceSettings(handshake, doNotDisturb, streamAdPositioning));
        }
    }

    public void putHandshake(@NonNull String adPlaceId, @Nullable Handshake handshake) {
        // Without an earlier putAdPlaceSettings for this id the new handshake is dropped; the
        // whole entry is replaced because the AdPlaceSettings fields are final.
        if (handshake != null && data.containsKey(adPlaceId)) {
            AdPlaceSettings oldSettings = data.get(adPlaceId);
            data.put(adPlaceId, new AdPlaceSettings(
                    handshake, oldSettings.doNotDisturb, oldSettings.streamAdPositioning
            ));
        }
    }

    @Nullable
    public Handshake getHandshake(@NonNull String adPlaceId) {
        return data.containsKey(adPlaceId) ? data.get(adPlaceId).handshake : null;
    }

    public void resetHandshake(@NonNull String adPlaceId) {
        if (data.containsKey(adPlaceId)) {
            // Resets the stored handshake object in place rather than replacing the entry, so the
            // placement's other settings are kept.
            data.get(adPlaceId).handshake.reset();
        }
    }

    public boolean isHandshakeExpired(@NonNull String adPlaceId) {
        // An unknown placement counts as expired here, while hasValidHandshake reports it as not
        // valid.
        return !data.containsKey(adPlaceId) || data.get(adPlaceId).handshake.isExpired();
    }

    public boolean isDoNotDisturb(@NonNull String adPlaceId) {
        AdPlaceSettings settings = data.get(adPlaceId);
        return settings != null && settings.doNotDisturb != null && settings.doNotDisturb.isEnabled();
    }

    public boolean hasValidHandshake(@NonNull String adPlaceId) {
        return data.containsKey(adPlaceId) && data.get(adPlaceId).handshake.isValid();
    }

    @Nullable
    public StreamAdPositioning getStreamAdPositioning(@NonNull String adPlaceId) {
        AdPlaceSettings settings = data.get(adPlaceId);
        return settings == null ? null : settings.streamAdPositioning;
    }

    private static class AdPlaceSettings {
        @NonNull private final Handshake handshake;
        @Nullable private final DoNotDisturb doNotDisturb;
        @Nullable private final StreamAdPositioning streamAdPositioning;

        private AdPlaceSettings(@NonNull Handshake handshake,
                                @Nullable DoNotDisturb doNotDisturb,
                                @Nullable StreamAdPositioning streamAdPositioning) {
            this.handshake = handshake;
            this.doNotDisturb = doNotDisturb;
            this.streamAdPositioning = streamAdPositioning;
        }
    }
}
