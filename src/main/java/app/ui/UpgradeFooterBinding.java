/*
 * Wraps the inflated upgrade_footer row so callers reach its root ConstraintLayout and its link
 * text directly; inflate builds the view and the private constructor looks up the link once.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cylenex.megasync.R;

/**
 * The footer row of the upgrade list (upgrade_footer): the link to the upgrade information.
 */
public final class UpgradeFooterBinding {
    private final ConstraintLayout rootView;
    public final TextView linkText;

    private UpgradeFooterBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        this.linkText = rootView.findViewById(R.id.linkText);
    }

    public static UpgradeFooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent but unattached lets the parent's layout params apply; the view
        // is then added by hand only when attachToParent is set.
        View view = inflater.inflate(R.layout.upgrade_footer, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new UpgradeFooterBinding((ConstraintLayout) view);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
}
