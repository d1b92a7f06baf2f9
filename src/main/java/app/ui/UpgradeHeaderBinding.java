/*
 * Wraps upgrade_header, a layout that is a single TextView, so headerText is also the root.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenex.megasync.R;

/**
 * The header row of the upgrade list (upgrade_header): one text.
 */
public final class UpgradeHeaderBinding {
    public final TextView headerText;

    private UpgradeHeaderBinding(TextView headerText) {
        this.headerText = headerText;
    }

    public static UpgradeHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent's layout params apply, then added to parent only when
        // attachToParent is set.
        View view = inflater.inflate(R.layout.upgrade_header, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new UpgradeHeaderBinding((TextView) view);
    }

    public TextView getRoot() {
        return headerText;
    }
}
