/*
 * Tracks views for on-screen visibility, each with its own VisibilityChecker and
 * VisibilityOptions. Adding a view hooks one shared pre-draw listener onto its ViewTreeObserver.
 * Every pre-draw and every addView asks for a check 100 ms later on the main looper, and requests
 * that arrive before it runs are merged into it. The check hands the listener two lists, seen and
 * not seen, covering every tracked view rather than only the ones that changed. Views are held as
 * weak keys, so one collected elsewhere drops out, and destroy unhooks the listener and cancels a
 * pending check.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Checks the added views shortly after each draw of their window and tells the listener which are
 * seen and which are not.
 */
public class VisibilityTracker {
    /**
     * Lets a burst of draws, such as during scrolling, collapse into a single check.
     */
    private static final long CHECK_DELAY_MILLIS = 100;

    public interface Listener {
        void onVisibilityChanged(@NonNull List<View> visibleViews, @NonNull List<View> invisibleViews);
    }

    @NonNull
    private final Map<View, Tracked> views = new WeakHashMap<>();
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private Listener listener;
    /**
     * True from posting the check until it starts to run, so at most one check is pending.
     */
    private boolean checkScheduled;

    @NonNull
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that a draw set off during the listener callback can schedule the
            // next check.
            checkScheduled = false;
            final List<View> visible = new ArrayList<>();
            final List<View> invisible = new ArrayList<>();
            for (Map.Entry<View, Tracked> entry : views.entrySet()) {
                final Tracked tracked = entry.getValue();
                (tracked.checker.isVisible(entry.getKey(), tracked.options) ? visible : invisible).add(entry.getKey());
            }
            // With no listener set, for example after destroy, the result is dropped.
            if (listener != null) {
                listener.onVisibilityChanged(visible, invisible);
            }
        }
    };

    @NonNull
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            scheduleCheck();
            // Returning true lets the draw go ahead; the tracker only watches it.
            return true;
        }
    };

    private VisibilityTracker() {
    }

    @NonNull
    public static VisibilityTracker build(@NonNull Context context) {
        return new VisibilityTracker();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @UiThread
    public void addView(@NonNull View view, @NonNull VisibilityChecker checker, @NonNull VisibilityOptions options) {
        // put returns the previous entry, so re-adding a view swaps its checker and options
        // without hooking the pre-draw listener a second time.
        if (views.put(view, new Tracked(checker, options)) == null) {
            view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        scheduleCheck();
    }

    @UiThread
    public void destroy() {
        for (View view : views.keySet()) {
            final ViewTreeObserver observer = view.getViewTreeObserver();
            // Calling removeOnPreDrawListener on a dead observer throws, so such views are
            // skipped.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
        }
        views.clear();
        // With the pending check removed and the listener cleared, no callback reaches the caller
        // after destroy.
        handler.removeCallbacks(check);
        listener = null;
    }

    private void scheduleCheck() {
        if (!checkScheduled) {
            checkScheduled = true;
            handler.postDelayed(check, CHECK_DELAY_MILLIS);
        }
    }

    private static class Tracked {
        @NonNull
        final VisibilityChecker checker;
        @NonNull
        final VisibilityOptions options;

        Tracked(@NonNull VisibilityChecker checker, @NonNull VisibilityOptions options) {
            this.checker = checker;
            this.options = options;
        }
    }
}
