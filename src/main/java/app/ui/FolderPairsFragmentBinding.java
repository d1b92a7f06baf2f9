package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.folderpair.FolderPairsFragment;
import com.cylenex.megasync.R;

/**
 * Binding of the synced-folders tab (layout folder_pairs_fragment): the list of folder pairs, and
 * the panel shown instead while the app is locked, whose button opens the lock screen. The
 * variable is the fragment. FolderPairsFragmentBindingImpl binds it.
 */
public abstract class FolderPairsFragmentBinding extends ViewDataBinding {
    public final NestedScrollView statusView;
    public final RecyclerView recyclerView;
    public final Button actionButton;
    protected FolderPairsFragment fragment;

    protected FolderPairsFragmentBinding(DataBindingComponent component, View root, int localFieldCount,
            NestedScrollView statusView, RecyclerView recyclerView, Button actionButton) {
        super(component, root, localFieldCount);
        this.statusView = statusView;
        this.recyclerView = recyclerView;
        this.actionButton = actionButton;
    }

    public static FolderPairsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.folder_pairs_fragment, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new FolderPairsFragmentBindingImpl(null, view);
    }

    public abstract void setFragment(FolderPairsFragment fragment);
}
