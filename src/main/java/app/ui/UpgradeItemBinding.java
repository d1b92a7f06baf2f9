package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylenex.megasync.R;

/**
 * One tier of the upgrade list (upgrade_item): owned mark, buy button, title, description, price
 * and discount message.
 */
public final class UpgradeItemBinding {
    private final View rootView;
    public final ImageView imageView;
    public final FloatingActionButton fab;
    public final TextView titleText;
    public final TextView detailText;
    public final TextView statusText;
    public final TextView itemDiscountMessage;

    private UpgradeItemBinding(View rootView) {
        this.rootView = rootView;
        imageView = rootView.findViewById(R.id.imageView);
        fab = rootView.findViewById(R.id.fab);
        titleText = rootView.findViewById(R.id.titleText);
        detailText = rootView.findViewById(R.id.detailText);
        statusText = rootView.findViewById(R.id.statusText);
        itemDiscountMessage = rootView.findViewById(R.id.itemDiscountMessage);
    }

    public static UpgradeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.upgrade_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new UpgradeItemBinding(view);
    }

    public View getRoot() {
        return rootView;
    }
}
