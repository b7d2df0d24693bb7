/*
 * Connects ItemTouchHelper gestures to DownloadsAdapter. Each vertical drag step is reported to
 * onItemMove. A swipe toward the start or the end calls onItemDismiss, which deletes the row's
 * record. Positions are read with getAdapterPosition at gesture time, so they follow earlier
 * moves.
 */
package jalberex.com.jalberex.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import jalberex.com.jalberex.adapters.DownloadsAdapter;

/**
 * Dragging up or down moves a row; swiping it sideways removes the row and its record.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final DownloadsAdapter adapter;

    public SimpleItemTouchHelperCallback(@NonNull DownloadsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied, so dragging continues from
        // the new position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
