/*
 * Wraps a BaseAdapter and inserts native ads into it at positions chosen by the
 * PlacementController, which also answers every count, position and item query. loadAd starts a
 * network request through the AdLoader and the controller's own load, and onLoadCompleted hands
 * the loaded ads to the controller. getPlacedView renders each ad into a NativeAdView, and
 * onBindView records where that view was bound and registers it with the visibility tracker. The
 * tracker's callback turns the visible views into a position range for the controller, and
 * controller changes are sent to the registered data set observers. The activity lifecycle methods
 * pause, resume and release the loader, tracker and controller.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.mediation.VisibilityTracker;
import com.privito.sdk.network.AdLoader;
import com.privito.sdk.network.AdNetworkLoadable;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Places native ads between the items of a wrapped {@link android.widget.BaseAdapter BaseAdapter}.
 * <p>
 * Count and position management is handled internally to account for the addition of Ads.
 */
public class StreamAdAdapter extends PlacedAdapter implements AdLoader.LoadListener {
    /**
     * Shared by every instance, and each bound view is registered with these same options and the
     * checker below in onBindView.
     */
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    @NonNull
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();

    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final NativeAdView.Attributes adViewAttributes;
    @Nullable
    private final AdEventCallback eventCallback;

    @NonNull
    private final VisibilityTracker visibilityTracker;

    @NonNull
    private final PlacementController placementController;
    @Nullable
    private AdLoader loader;

    @NonNull
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Maps each bound ad view to the adjusted position it was last bound at; keys are weak, so
     * views the list drops do not stay reachable through this map.
     */
    @NonNull
    private final WeakHashMap<View, Integer> viewPositions;
    /**
     * Maps an ad id to the position where that ad was last rendered, and is read by getPlacedView
     * to find an existing view for the ad; updateVisibleRange prunes it once it grows past ten
     * entries.
     */
    @NonNull
    private final WeakHashMap<String, Integer> idPositions;
    @NonNull
    private final BannerConfig bannerConfig;
    /**
     * Built once in the constructor and reused by every loadAd call.
     */
    @NonNull
    private final AdLoader.Loadable loadRequest;

    // For tests
    @VisibleForTesting
    StreamAdAdapter(@NonNull final Context context,
                    @NonNull final BaseAdapter adapter,
                    @NonNull final String adPlaceId,
                    @NonNull final NativeAdView.Builder adViewBuilder,
                    @Nullable final NativeAdView.Attributes adViewAttributes,
                    @NonNull final VisibilityTracker visibilityTracker,
                    @NonNull final PlacementController placementController,
                    @Nullable final AdEventCallback eventCallback) {
        super(adapter);

        this.context = context;
        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.eventCallback = eventCallback;

        this.visibilityTracker = visibilityTracker;
        this.placementController = placementController;

        viewPositions = new WeakHashMap<>();
        idPositions = new WeakHashMap<>();

        bannerConfig = new BannerConfig(adPlaceId, BannerType.NATIVE);
        loadRequest = new AdNetworkLoadable(context, bannerConfig);

        // Only the visible views are used; they drive the range reported to the controller.
        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull final List<View> visibleViews,
                                            @NonNull final List<View> invisibleViews) {
                updateVisibleRange(visibleViews);
            }
        });
        // Any placement change is forwarded to the observers added through
        // registerPlacedDataSetObserver.
        placementController.setPlacementListener(new PlacementController.PlacementListener() {
            @Override
            public void onPlacementsChanged() {
                dataSetObservable.notifyChanged();
            }
        });

        // Called last, once all fields and both listeners are set.
        refreshPlacements();
    }

    // For external use
    private StreamAdAdapter(@NonNull final Context context,
                            @NonNull final BaseAdapter adapter,
                            @NonNull final String adPlaceId,
                            @NonNull final NativeAdView.Builder adViewBuilder,
                            @Nullable final NativeAdView.Attributes adViewAttributes,
                            @Nullable final AdEventCallback eventCallback) {
        // The public path builds a tracker from the context and a controller backed by a
        // NativeAdSource for the same place id and callback.
        this(context,
                adapter,
                adPlaceId,
                adViewBuilder,
                adViewAttributes,
                VisibilityTracker.build(context),
                new PlacementController(
                        new NativeAdSource(context, adPlaceId, eventCallback)
                ),
                eventCallback);
    }

    /**
     * Recursively removes click listeners from the group and every descendant; a nested group has
     * its own listener cleared too, because the recursive call starts by clearing it.
     * getPlacedView calls this before rendering a different ad into a reused view.
     */
    private static void clearClickListeners(@NonNull final ViewGroup viewGroup) {
        viewGroup.setOnClickListener(null);
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            final View childView = viewGroup.getChildAt(i);
            if (childView instanceof ViewGroup) {
                clearClickListeners((ViewGroup) childView);
            } else if (childView != null) {
                childView.setOnClickListener(null);
            }
        }
    }

    /**
     * Pauses the ad placement. Call this method from your calling
     * {@link android.app.Activity#onPause}.
     */
    @UiThread
    public void onActivityPaused() {
        placementController.pause();
    }

    /**
     * Resumes the ad placement. Call this method from your calling
     * {@link android.app.Activity#onResume}.
     */
    @UiThread
    public void onActivityResumed() {
        placementController.resume();
    }

    /**
     * Cancels loading and releases the visibility tracker and the placed ads. Call this method
     * from your calling {@link android.app.Activity#onDestroy}.
     */
    @UiThread
    public void onActivityDestroyed() {
        // The loader is cleared so that a later loadAd gets a fresh one from getLoader.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        visibilityTracker.destroy();
        placementController.destroy();
    }

    /**
     * Loads ads to be placed into the wrapped adapter.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // Starts two loads: the network request, whose result arrives in onLoadCompleted or
        // onLoadError, and the controller's own load.
        getLoader().load(loadRequest, this);
        placementController.load();
    }

    @Override
    public void onLoadCompleted(@NonNull final AdLoader.Loadable loadable) {
        // The cast holds because loadAd only ever passes loadRequest, which is an
        // AdNetworkLoadable.
        placementController.onAdsLoaded(((AdNetworkLoadable) loadable).getAds());
    }

    @Override
    public void onLoadCanceled(@NonNull final AdLoader.Loadable loadable) {
        // Do nothing
    }

    @Override
    public void onLoadError(@NonNull final AdLoader.Loadable loadable, final IOException exception) {
        // The IOException is not forwarded; the callback only receives ResponseStatus.ERROR.
        if (eventCallback != null) {
            eventCallback.onAdFailed(ResponseStatus.ERROR);
        }
    }

    @NonNull
    private AdLoader getLoader() {
        // Created lazily on first use, and again after onActivityDestroyed has cleared it.
        if (loader == null) {
            loader = new AdLoader("Privito_StreamAdAdapter_Loader");
        }
        return loader;
    }

    @Override
    public void registerPlacedDataSetObserver(@NonNull final DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void setOriginalCount(final int originalCount) {
        placementController.setOriginalCount(originalCount);
    }

    @Override
    public int getAdjustedCount(final int originalCount) {
        return placementController.getAdjustedCount(originalCount);
    }

    @Override
    public int getOriginalPosition(final int position) {
        return placementController.getOriginalPosition(position);
    }

    @Override
    public boolean isPlacedPosition(final int position) {
        return placementController.isPlacedPosition(position);
    }

    @Nullable
    @Override
    public Object getPlacedItem(final int position) {
        return placementController.getPlacedItem(position);
    }

    @Override
    public long getPlacedItemId(final int position) {
        final Object adData = getPlacedItem(position);
        // The id is the negated identity hash of the ad object, so it stays the same for as long
        // as the same object sits at that position; an empty slot gives 0. For example, an
        // identity hash of 12345 gives -12345.
        return adData != null ? -System.identityHashCode(adData) : 0;
    }

    public static class Builder {
        @Nullable
        private BaseAdapter adapter;
        @Nullable
        private String adPlaceId;
        @Nullable
        private NativeAdView.Builder viewBuilder;
        @Nullable
        private NativeAdView.Attributes viewAttributes;
        @Nullable
        private AdEventCallback eventCallback;

        @NonNull
        public Builder setAdapter(@Nullable final BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        @NonNull
        public Builder setAdPlaceId(@Nullable final String adPlaceId) {
            this.adPlaceId = adPlaceId;
            return this;
        }

        @NonNull
        public Builder setViewBuilder(@Nullable final NativeAdView.Builder adViewBuilder) {
            this.viewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Sets both values at once, so passing null attributes replaces any attributes set
         * earlier.
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull final NativeAdView.Builder adViewBuilder,
                                        @Nullable final NativeAdView.Attributes adViewAttributes) {
            this.viewBuilder = adViewBuilder;
            this.viewAttributes = adViewAttributes;
            return this;
        }

        @NonNull
        public Builder setAdViewAttributes(@Nullable final NativeAdView.Attributes adViewAttributes) {
            this.viewAttributes = adViewAttributes;
            return this;
        }

        @NonNull
        public Builder setEventCallback(@Nullable final AdEventCallback eventCallback) {
            this.eventCallback = eventCallback;
            return this;
        }

        /**
         * The adapter, a non-empty place id and a view builder are required, and the first one
         * missing throws IllegalArgumentException naming it; attributes and the event callback may
         * stay null.
         */
        @NonNull
        public StreamAdAdapter build(@NonNull final Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(adPlaceId)) {
                throw new IllegalArgumentException("adPlaceId");
            }
            if (viewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            }
            return new StreamAdAdapter(context,
                    adapter,
                    adPlaceId,
                    viewBuilder,
                    viewAttributes,
                    eventCallback);
        }
    }

    /**
     * Returns null when the controller has no ad at the position. Otherwise it reuses convertView
     * unchanged if it already shows this ad, or returns a bound view found to show it; failing
     * both, it renders the ad into convertView (if that is a NativeAdView) or into a newly built
     * view.
     */
    @Override
    public View getPlacedView(final int position, @Nullable final View convertView,
                              @Nullable final ViewGroup parent) {
        View result = null;
        final NativeAd adData = placementController.getPlacedItem(position);

        if (adData != null) {
            NativeAdView placedView = null;
            if (convertView instanceof NativeAdView) {
                placedView = (NativeAdView) convertView;
                result = placedView;

                // This is the fast path: the recycled view already holds this ad, so no re-render
                // is needed.
                if (adData.id.equals(placedView.adId)) {
                    return result;
                }
            }

            // A bound view is searched for only if the ad was rendered before and some tracked
            // view is still recorded at that last position. The search then returns the first
            // NativeAdView whose adId matches, wherever it was bound, without rendering again.
            if (idPositions.containsKey(adData.id)) {
                final int lastPosition = idPositions.get(adData.id);
                if (viewPositions.containsValue(lastPosition)) {
                    for (View view : viewPositions.keySet()) {
                        if (view instanceof NativeAdView) {
                            final NativeAdView adView = (NativeAdView) view;
                            if (adData.id.equals(adView.adId)) {
                                result = view;
                                return result;
                            }
                        }
                    }
                }
            }

            // there is an ad, but we need a view to display it
            if (result == null) {
                // Result is still null only when convertView was not a NativeAdView, so a new view
                // is built. A recycled NativeAdView showing another ad has its old click listeners
                // cleared before the new ad is rendered into it.
                placedView = adViewBuilder.createAdView(context, parent, adViewAttributes);
                result = placedView;
            } else {
                // Reset listeners
                clearClickListeners(placedView);
            }

            // Fill ad view with data
            adData.renderAdView(placedView);
            // Stamping the id lets the next call with this view as convertView take the fast path,
            // and idPositions remembers where the ad was drawn.
            placedView.adId = adData.id;
            idPositions.put(adData.id, position);
        }

        return result;
    }

    @Override
    public void onBindView(@NonNull final View resultView, final int position) {
        // The position is overwritten on every bind, so a recycled view always maps to its latest
        // position.
        viewPositions.put(resultView, position);
        visibilityTracker.addView(resultView, visibilityChecker, visibilityOptions);
    }

    @Override
    public boolean isViewInstantiated(@Nullable final View view) {
        // Only NativeAdView instances count as views this adapter created.
        return view instanceof NativeAdView;
    }

    @Override
    public int getPlacedItemViewType() {
        // All ads share a single view type, matching the count of one returned below.
        return 1;
    }

    @Override
    public int getPlacedViewTypeCount() {
        return 1;
    }

    /**
     * Reports the half-open range from the smallest to one past the largest bound position among
     * the visible views. For example, visible views bound at 4 and 7 give setVisibleRange(4, 8).
     * If no visible view has a recorded position, the call becomes
     * setVisibleRange(Integer.MAX_VALUE, 1).
     */
    private void updateVisibleRange(@NonNull final List<View> visibleViews) {
        // Pruning runs only once more than ten ad ids are tracked.
        if (idPositions.size() > 10) {
            pruneStaleIds(visibleViews);
        }

        int minIndex = Integer.MAX_VALUE;
        int maxIndex = 0;
        for (View view : visibleViews) {
            final Integer index = viewPositions.get(view);
            if (index != null) {
                minIndex = Math.min(index, minIndex);
                maxIndex = Math.max(index, maxIndex);
            }
        }
        placementController.setVisibleRange(minIndex, maxIndex + 1);
    }

    /**
     * Removes every ad id whose last rendered position is not the bound position of any currently
     * visible view. For example, with ids a at 3 and b at 9 and only a view bound at 3 visible, b
     * is removed. Ids are collected first and removed afterwards, so the map is not changed while
     * it is being iterated.
     */
    private void pruneStaleIds(@NonNull final List<View> visibleViews) {
        final Set<Integer> staleIndices = new HashSet<>(idPositions.values());
        for (View view : visibleViews) {
            final Integer index = viewPositions.get(view);
            if (index != null) {
                staleIndices.remove(index);
            }
        }

        final Set<String> staleIds = new HashSet<>(staleIndices.size());
        for (Map.Entry<String, Integer> entry : idPositions.entrySet()) {
            if (staleIndices.contains(entry.getValue())) {
                staleIds.add(entry.getKey());
            }
        }
        for (String id : staleIds) {
            idPositions.remove(id);
        }
    }
}
