/*
 * Wraps a BaseAdapter and maps positions between the wrapped list and an adjusted list with extra
 * placed items. Every item and view method asks isPlacedPosition first, then either uses the
 * subclass's placed-item hooks or forwards to the wrapped adapter at getOriginalPosition. Nothing
 * is tracked until refreshPlacements is called. It registers one observer on both the wrapped
 * adapter and the placements, and that observer passes the wrapped count to the subclass before
 * notifying this adapter's own observers.
 */
package com.privito.sdk.banner;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Serves a wrapped adapter's items with placed items between them; subclasses say where the placed
 * items go and make their views.
 */
public abstract class PlacedAdapter extends BaseAdapter {
    @NonNull
    private final BaseAdapter adapter;
    /**
     * Makes sure the observer is registered only once, however often refreshPlacements runs.
     */
    private boolean observing;

    @NonNull
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The count is passed on before notifying, so getCount and the position mapping are
            // current when views redraw.
            setOriginalCount(adapter.getCount());
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    protected PlacedAdapter(@NonNull BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract void registerPlacedDataSetObserver(@NonNull DataSetObserver observer);

    public abstract void setOriginalCount(int originalCount);

    public abstract int getAdjustedCount(int originalCount);

    public abstract int getOriginalPosition(int position);

    public abstract boolean isPlacedPosition(int position);

    @Nullable
    public abstract Object getPlacedItem(int position);

    public abstract long getPlacedItemId(int position);

    public abstract View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent);

    public abstract void onBindView(@NonNull View view, int position);

    /**
     * True for a view made by getPlacedView, which only it may reuse.
     */
    public abstract boolean isViewInstantiated(@Nullable View view);

    /**
     * From 1 to getPlacedViewTypeCount(); they follow the wrapped adapter's view types.
     */
    public abstract int getPlacedItemViewType();

    public abstract int getPlacedViewTypeCount();

    /**
     * Follows the wrapped adapter and the placements from the first call on (subclasses call it
     * once set up), and recounts.
     */
    public void refreshPlacements() {
        if (!observing) {
            observing = true;
            adapter.registerDataSetObserver(observer);
            registerPlacedDataSetObserver(observer);
        }
        observer.onChanged();
    }

    @Override
    public int getCount() {
        return getAdjustedCount(adapter.getCount());
    }

    @Override
    public Object getItem(int position) {
        return isPlacedPosition(position) ? getPlacedItem(position) : adapter.getItem(getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPlacedPosition(position) ? getPlacedItemId(position) : adapter.getItemId(getOriginalPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        // Placed view types are numbered after the wrapped adapter's types.
        return adapter.getViewTypeCount() + getPlacedViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a wrapped adapter with types 0 and 1 and a placed type of 1 gives 2 + 1 - 1 =
        // 2, which is within getViewTypeCount.
        return isPlacedPosition(position) ? adapter.getViewTypeCount() + getPlacedItemViewType() - 1
                : adapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        // A recycled view goes only to the side that made it. A placed view is offered to
        // getPlacedView, any other view to the wrapped adapter, and each side gets null otherwise.
        final boolean instantiated = isViewInstantiated(convertView);
        final View view = isPlacedPosition(position)
                ? getPlacedView(position, instantiated ? convertView : null, parent)
                : adapter.getView(getOriginalPosition(position), instantiated ? null : convertView, parent);
        // Runs for both kinds of item, with the adjusted position.
        onBindView(view, position);
        return view;
    }
}
