package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Tells whether a view is seen on screen as the options ask.
 */
public interface VisibilityChecker {
    boolean isVisible(@NonNull View view, @NonNull VisibilityOptions options);
}
