/*
 * Shows every saved Download record as a row, read once in the constructor into the list behind
 * all positions. Each row binds the title and format. A click reports the row view and its current
 * adapter position to the listener. Touching the row's drag handle asks the hosting context to
 * start a drag. SimpleItemTouchHelperCallback calls onItemMove and onItemDismiss: a move swaps
 * list entries, and a dismiss removes the entry and deletes its record.
 */
package jalberex.com.jalberex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.OnStartDragListener;
import jalberex.com.jalberex.models.Download;

import java.util.Collections;
import java.util.List;

/**
 * The saved downloads; the context is told through OnStartDragListener when a row's handle is
 * touched.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private final Context context;
    /**
     * Row i of the RecyclerView is element i of this list, so each change to it is followed by the
     * matching notify call.
     */
    private final List<Download> downloads;
    private OnItemClickListener onItemClickListener;

    public DownloadsAdapter(@NonNull Context context) {
        this.context = context;
        // Records are read once here, so records saved later show up only in a newly built
        // adapter.
        downloads = Download.listAll(Download.class);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public Download getItem(int position) {
        return downloads.get(position);
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.download_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Download download = downloads.get(position);
        holder.titleTv.setText(download.getTitle());
        holder.formatTv.setText(download.getFormat());
    }

    public void onItemMove(int fromPosition, int toPosition) {
        // Exchanges exactly the two entries; for example, a move from 3 to 1 swaps those two
        // entries and leaves entry 2 where it was.
        Collections.swap(downloads, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void onItemDismiss(int position) {
        // remove returns the entry it took out, and that entry's record is deleted. Notifying
        // after the removal keeps RecyclerView's count equal to getItemCount.
        downloads.remove(position).delete();
        notifyItemRemoved(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTv;
        final TextView formatTv;

        ViewHolder(final View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.download_title);
            formatTv = (TextView) itemView.findViewById(R.id.download_format);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // getAdapterPosition is read at click time, so it reflects moves made
                        // since the row was bound.
                        onItemClickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
            itemView.findViewById(R.id.drag_handle).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts on ACTION_DOWN, as soon as the handle is touched. The
                    // context must implement OnStartDragListener, or the cast throws
                    // ClassCastException. Returning false leaves the touch event unconsumed.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        ((OnStartDragListener) context).onStartDrag(ViewHolder.this);
                    }
                    return false;
                }
            });
        }
    }
}
