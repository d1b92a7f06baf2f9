/*
 * Wraps another list adapter with an optional header view at position 0 and an optional footer
 * view at the end. Positions from the list are shifted back by offset before they reach the inner
 * adapter. The inner adapter's change events are shifted forward by the same amount through the
 * observer registered in the constructor. The footer adds to the count but never shifts positions.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows an optional header row before and an optional footer row after the rows of another
 * adapter, and passes that adapter's changes on with the positions shifted past the header.
 */
public final class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both types sit at the bottom of the int range; the inner adapter must not return either
     * value, or its rows would be taken for the header or footer.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> inner;
    private final View header;
    private final View footer;

    @SuppressWarnings("unchecked")
    public HeaderFooterAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> inner, View header, View footer) {
        this.inner = (RecyclerView.Adapter<RecyclerView.ViewHolder>) inner;
        this.header = header;
        this.footer = footer;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + offset(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + offset(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // With a header, an insert at inner position 2 is reported at position 3.
                notifyItemRangeInserted(positionStart + offset(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + offset(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // notifyItemMoved moves a single item, so moves of several items fall back to a
                // full refresh.
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition + offset(), toPosition + offset());
                } else {
                    notifyDataSetChanged();
                }
            }
        });
    }

    private int offset() {
        return header != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return offset() + inner.getItemCount() + (footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (header != null && position == 0) {
            return TYPE_HEADER;
        }
        // With both views and 3 inner items, the count is 5: position 0 is the header, 4 is the
        // footer, and 1 to 3 map to inner 0 to 2.
        if (footer != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return inner.getItemViewType(position - offset());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            // ViewHolder is abstract, so an empty subclass wraps the fixed header or footer view.
            return new RecyclerView.ViewHolder(viewType == TYPE_HEADER ? header : footer) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Header and footer have nothing to bind here, since their views are passed in ready-made.
        if (viewType != TYPE_HEADER && viewType != TYPE_FOOTER) {
            inner.onBindViewHolder(holder, position - offset());
        }
    }
}
