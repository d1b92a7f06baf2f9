package app.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a view by id among the children of a binding's root, as view-binding classes do.
 */
public final class ViewLookup {
    private ViewLookup() {
    }

    /** The first descendant of root (not root itself) with the id, or null. */
    public static View findChildViewById(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
