package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items can be reordered by dragging (see WrappedAdapterManager). Positions are
 * adapter positions.
 */
public interface ItemTouchHelperAdapter {
    /** Whether a drag may start on this item; x and y are the touch point in the item, if known. */
    boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y);

    /** Where the item may be dropped. */
    ItemMoveRange getDraggableRange(RecyclerView.ViewHolder holder, int position);

    /** Moves the item in the data; the manager tells the list. */
    void moveItem(int from, int to);

    boolean canDrop(int from, int to);

    void onDragStarted(int position);

    void onDragFinished(int from, int to, boolean result);
}
