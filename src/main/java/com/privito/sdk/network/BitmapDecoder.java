/*
 * Decodes an image stream into a Bitmap one call at a time across threads, returning null when
 * decoding fails or runs out of memory.
 */
package com.privito.sdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;

final class BitmapDecoder {

    private static final Object lock = new Object();

    @Nullable
    static Bitmap decode(@NonNull final InputStream stream) {
        Bitmap bitmap = null;
        synchronized (lock) {
            try {
                // The OutOfMemoryError is swallowed, so the caller sees the same null as for an
                // undecodable stream.
                bitmap = BitmapFactory.decodeStream(stream, null, null);
            } catch (final OutOfMemoryError ignore) {
            }
        }
        return bitmap;
    }

}
