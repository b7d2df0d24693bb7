package com.privito.sdk.mediation;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Measures the view's own part on screen: shown in a window and the visible share of its area.
 */
public class StandaloneVisibilityChecker implements VisibilityChecker {
    @NonNull
    private final Rect rect = new Rect();

    @Override
    public boolean isVisible(@NonNull View view, @NonNull VisibilityOptions options) {
        if (!view.isShown() || view.getWindowVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        long area = (long) view.getWidth() * view.getHeight();
        return area > 0 && (long) rect.width() * rect.height() * 100 >= area * options.minVisiblePercent;
    }
}
