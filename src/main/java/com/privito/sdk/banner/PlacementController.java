package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts native ads at the place's positions in a stream, the i-th ad at the i-th position, each
 * only where an original item follows it. Ads are loaded one by one while their positions lie
 * within LOAD_AHEAD of the visible range.
 */
public class PlacementController {
    private static final int LOAD_AHEAD = 30;

    public interface PlacementListener {
        void onPlacementsChanged();
    }

    @NonNull
    private final NativeAdSource adSource;
    @NonNull
    private final List<NativeAd> ads = new ArrayList<>();
    @Nullable
    private StreamAdPositioning positioning;
    @Nullable
    private PlacementListener placementListener;
    private int originalCount;
    private int visibleEnd;
    private boolean loadRequested;
    private boolean paused;
    private boolean loading;

    public PlacementController(@NonNull NativeAdSource adSource) {
        this.adSource = adSource;
    }

    public void setPlacementListener(@Nullable PlacementListener placementListener) {
        this.placementListener = placementListener;
    }

    @UiThread
    public void load() {
        loadRequested = true;
        loadNext();
    }

    @UiThread
    public void pause() {
        paused = true;
        for (NativeAd ad : ads) {
            ad.onActivityPaused();
        }
    }

    @UiThread
    public void resume() {
        paused = false;
        for (NativeAd ad : ads) {
            ad.onActivityResumed();
        }
        loadNext();
    }

    @UiThread
    public void destroy() {
        loadRequested = false;
        adSource.destroy();
        for (NativeAd ad : ads) {
            ad.onActivityDestroyed();
        }
        ads.clear();
    }

    /**
     * Takes the place's positioning; null places nothing.
     */
    @UiThread
    public void onAdsLoaded(@Nullable StreamAdPositioning positioning) {
        this.positioning = positioning;
        notifyChanged();
        loadNext();
    }

    @UiThread
    public void setOriginalCount(int originalCount) {
        this.originalCount = originalCount;
        loadNext();
    }

    public int getAdjustedCount(int originalCount) {
        return originalCount + placedCount(originalCount);
    }

    public int getOriginalPosition(int position) {
        int before = 0;
        for (int i = placedCount(originalCount) - 1; i >= 0; i--) {
            if (slot(i) < position) {
                before++;
            }
        }
        return position - before;
    }

    public boolean isPlacedPosition(int position) {
        return getPlacedItem(position) != null;
    }

    @Nullable
    public NativeAd getPlacedItem(int position) {
        for (int i = placedCount(originalCount) - 1; i >= 0; i--) {
            if (slot(i) == position) {
                return ads.get(i);
            }
        }
        return null;
    }

    /**
     * end is exclusive.
     */
    @UiThread
    public void setVisibleRange(int start, int end) {
        visibleEnd = end;
        loadNext();
    }

    /**
     * Position of the i-th ad in the adjusted stream: the fixed ones, then every repeat interval
     * after the last; MAX_VALUE when there is none.
     */
    private int slot(int i) {
        final List<Integer> fixed = positioning.getFixedPositions();
        if (i < fixed.size()) {
            return fixed.get(i);
        }
        final int repeat = positioning.getRepeatInterval();
        if (repeat <= 0) {
            return Integer.MAX_VALUE;
        }
        return (fixed.isEmpty() ? -1 : fixed.get(fixed.size() - 1)) + (i - fixed.size() + 1) * repeat;
    }

    /**
     * The ads that have an original item after them: slot(i) - i original items come before ad i.
     */
    private int placedCount(int originalCount) {
        int count = 0;
        while (positioning != null && count < ads.size() && slot(count) - count < originalCount) {
            count++;
        }
        return count;
    }

    private void loadNext() {
        final int next = ads.size();
        if (!loadRequested || paused || loading || positioning == null
                || slot(next) - next >= originalCount || slot(next) >= visibleEnd + LOAD_AHEAD) {
            return;
        }
        loading = true;
        adSource.load(new NativeAdSource.Listener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd ad) {
                loading = false;
                ads.add(ad);
                notifyChanged();
                loadNext();
            }

            @Override
            public void onAdFailed() {
                // No more loads until the next load().
                loading = false;
                loadRequested = false;
            }
        });
    }

    private void notifyChanged() {
        if (placementListener != null) {
            placementListener.onPlacementsChanged();
        }
    }
}
