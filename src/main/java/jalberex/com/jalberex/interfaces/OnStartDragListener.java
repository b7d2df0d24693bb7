/*
 * Lets a row ask its host to start dragging that row's view holder.
 */
package jalberex.com.jalberex.interfaces;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
