/*
 * Ties a drag-to-reorder adapter to a RecyclerView through an ItemTouchHelper:
 * createWrappedAdapter checks and keeps the adapter, then attachRecyclerView installs a callback
 * that asks the adapter whether items may move, moves them, and reports each drag's start and end.
 * The callback reads the kept adapter on every event, so createWrappedAdapter must run before any
 * drag begins. The adapter is returned as it is, not wrapped.
 */
package app.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reorders the items of an ItemTouchHelperAdapter by dragging them up or down, on androidx
 * ItemTouchHelper. The adapter asks which items may move and where; this manager moves them in
 * the list and sets the drag state flags of the BaseViewHolders it shows.
 */
public final class WrappedAdapterManager {
    /**
     * Returned from isLongPressDragEnabled each time ItemTouchHelper asks, so a change applies
     * without attaching again.
     */
    private boolean initiateOnLongPress = true;
    /**
     * Null until createWrappedAdapter runs; DragCallback casts it to ItemTouchHelperAdapter on
     * each use.
     */
    private RecyclerView.Adapter adapter;

    public void setInitiateOnLongPress(boolean initiateOnLongPress) {
        this.initiateOnLongPress = initiateOnLongPress;
    }

    /** A drag that starts by moving the finger at once; ItemTouchHelper has no such start. */
    public void setInitiateOnMove(boolean initiateOnMove) {
    }

    /** The adapter to set on the list. The adapter must implement ItemTouchHelperAdapter. */
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        // Rejecting here keeps the casts in DragCallback from failing in the middle of a drag.
        if (!(adapter instanceof ItemTouchHelperAdapter)) {
            throw new IllegalArgumentException("Adapter does not implement ItemTouchHelperAdapter");
        }
        this.adapter = adapter;
        return adapter;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        // Each call creates a new helper and callback; the callback keeps this recyclerView so
        // setFlags can walk its shown children.
        new ItemTouchHelper(new DragCallback(recyclerView)).attachToRecyclerView(recyclerView);
    }

    private final class DragCallback extends ItemTouchHelper.Callback {
        private final RecyclerView recyclerView;
        /**
         * dragFrom also marks a drag in progress: NO_POSITION tells clearView there is nothing to
         * report. dragTo follows the last onMove, so a drag from 2 over 3 to 4 reports (2, 4).
         */
        private int dragFrom = RecyclerView.NO_POSITION;
        private int dragTo = RecyclerView.NO_POSITION;

        DragCallback(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        private ItemTouchHelperAdapter draggable() {
            return (ItemTouchHelperAdapter) adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return initiateOnLongPress;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // A holder not bound to a position yields NO_POSITION and cannot be dragged.
            int position = holder.getBindingAdapterPosition();
            // ItemTouchHelper gives no touch point here.
            if (position == RecyclerView.NO_POSITION || !draggable().canStartDrag(holder, position, 0, 0)) {
                return 0;
            }
            // Up and down drag only, with no swipe directions, to match isItemViewSwipeEnabled
            // returning false.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            int from = current.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            // Both the adapter's allowed range for the dragged item and its own drop rule must
            // accept the target position.
            return draggable().getDraggableRange(current, from).checkInRange(to) && draggable().canDrop(from, to);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            int from = holder.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            // The data moves first and the adapter is then notified so the list shows the new
            // order; returning true tells ItemTouchHelper the move was done.
            draggable().moveItem(from, to);
            adapter.notifyItemMoved(from, to);
            dragTo = to;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder selected, int actionState) {
            super.onSelectedChanged(selected, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && selected != null) {
                // Both ends start at the picked position, so a drag that never moves reports
                // onDragFinished with the same from and to.
                dragFrom = dragTo = selected.getBindingAdapterPosition();
                setFlags(selected);
                draggable().onDragStarted(dragFrom);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            // Only a drag begun in onSelectedChanged is reported, and dragFrom is reset before the
            // report so a second clearView reports nothing.
            if (dragFrom != RecyclerView.NO_POSITION) {
                int from = dragFrom;
                dragFrom = RecyclerView.NO_POSITION;
                setFlags(null);
                draggable().onDragFinished(from, dragTo, true);
            }
        }

        /** Marks the shown holders: the dragged one active, or all idle when dragged is null. */
        private void setFlags(RecyclerView.ViewHolder dragged) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof BaseViewHolder) {
                    // Every shown BaseViewHolder gets IS_UPDATED so each sees the change; holders
                    // off screen are not touched and keep their earlier flags.
                    int flags = BaseViewHolder.STATE_FLAG_IS_UPDATED;
                    if (dragged != null) {
                        flags |= BaseViewHolder.STATE_FLAG_DRAGGING | (holder == dragged ? BaseViewHolder.STATE_FLAG_IS_ACTIVE : 0);
                    }
                    ((BaseViewHolder) holder).setDragStateFlags(flags);
                }
            }
        }
    }
}
