/*
 * getItemOffsets reserves the divider's intrinsic height under each qualifying row, and onDraw
 * paints the drawable into that gap. Both ask hasDividerBelow, so the reserved space and the drawn
 * lines always match. A row's translation is followed, so the line moves with a row that is being
 * animated.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a drawable as a line below each row of a vertical list; below the last row only when
 * showAfterLast is set. Without a drawable it draws nothing.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final boolean showAfterLast;

    public DividerDecoration(@Nullable Drawable divider, boolean showAfterLast) {
        this.divider = divider;
        this.showAfterLast = showAfterLast;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider != null && hasDividerBelow(view, parent, state)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // The line spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child ending at 200 with bottom margin 8 and translationY 2.4 gets its
            // line from 210 down to 210 plus the drawable's height.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }

    private boolean hasDividerBelow(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view whose adapter position is unknown gets neither space nor a line; with 5 items and
        // showAfterLast false, positions 0 to 3 get one and position 4 does not.
        return position != RecyclerView.NO_POSITION && (showAfterLast || position < state.getItemCount() - 1);
    }
}
