package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder that knows its drag state, set by WrappedAdapterManager while an item is dragged.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /** The flags were set by the manager (on drag start and end). */
    public static final int STATE_FLAG_IS_UPDATED = 0x80000000;
    /** A drag is going on in the list. */
    public static final int STATE_FLAG_DRAGGING = 1;
    /** This item is the one being dragged. */
    public static final int STATE_FLAG_IS_ACTIVE = 2;

    private int dragStateFlags;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public int getDragStateFlags() {
        return dragStateFlags;
    }

    public void setDragStateFlags(int flags) {
        dragStateFlags = flags;
    }
}
