/*
 * Wraps the upgrade_fragment layout, whose root view is itself the RecyclerView, so recyclerView
 * and getRoot return the same object.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.megasync.R;

/**
 * The upgrade list's layout (upgrade_fragment): the list is the whole view.
 */
public final class UpgradeFragmentBinding {
    public final RecyclerView recyclerView;

    private UpgradeFragmentBinding(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static UpgradeFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.upgrade_fragment, parent, attachToParent));
    }

    public static UpgradeFragmentBinding bind(View view) {
        // The cast requires the layout's root to be a RecyclerView; any other view type throws
        // ClassCastException here.
        return new UpgradeFragmentBinding((RecyclerView) view);
    }

    public RecyclerView getRoot() {
        return recyclerView;
    }
}
