/*
 * Holds the inflated header row and its autosync switch, looked up once by id; getRoot gives the
 * view to place in the list.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.cylenex.megasync.R;

/**
 * The first row of the synced-folders list (layout folder_pairs_header): the autosync switch.
 */
public final class HeaderItemBinding {
    private final View rootView;
    public final SwitchCompat autosyncSwitch;

    private HeaderItemBinding(View rootView) {
        this.rootView = rootView;
        this.autosyncSwitch = rootView.findViewById(R.id.autosyncSwitch);
    }

    public static HeaderItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the row root is returned and parent only supplies layout
        // params; it is added by hand when asked.
        View view = inflater.inflate(R.layout.folder_pairs_header, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new HeaderItemBinding(view);
    }

    public View getRoot() {
        return rootView;
    }
}
