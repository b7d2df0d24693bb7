package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

/**
 * When a shown native ad counts as an impression: half of its view on screen.
 */
public class ImpressionOptions {
    @NonNull
    private static final ImpressionOptions DEFAULT = new ImpressionOptions(new VisibilityOptions(50));

    @NonNull
    public final VisibilityOptions visibilityOptions;

    private ImpressionOptions(@NonNull VisibilityOptions visibilityOptions) {
        this.visibilityOptions = visibilityOptions;
    }

    @NonNull
    public static ImpressionOptions getImpressionOptions() {
        return DEFAULT;
    }
}
