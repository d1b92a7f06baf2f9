/*
 * Looks up the main screen's toolbar, tabs, pager, three floating action buttons and ad view by id
 * in a given root, and inflates nothing itself.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.cylenex.megasync.R;

/**
 * The views of the main screen's layout (main_activity).
 */
public final class MainActivityBinding {
    public final CoordinatorLayout mainContent;
    public final Toolbar toolbar;
    public final TabLayout tabs;
    public final ViewPager viewPager;
    public final FloatingActionButton startSyncButton;
    public final FloatingActionButton stopSyncButton;
    public final FloatingActionButton addSyncPairButton;
    public final AdView adView;

    private MainActivityBinding(View root) {
        // Each lookup gives null when the id is not found under root, and nothing here checks for
        // that.
        mainContent = root.findViewById(R.id.main_content);
        toolbar = root.findViewById(R.id.toolbar);
        tabs = root.findViewById(R.id.tabs);
        viewPager = root.findViewById(R.id.view_pager);
        startSyncButton = root.findViewById(R.id.start_sync_button);
        stopSyncButton = root.findViewById(R.id.stop_sync_button);
        addSyncPairButton = root.findViewById(R.id.add_sync_pair_button);
        adView = root.findViewById(R.id.ad_view);
    }

    public static MainActivityBinding bind(View root) {
        return new MainActivityBinding(root);
    }

    /**
     * Returns the main_content view found under the root rather than the root passed to bind; they
     * are the same view only when that root carries the main_content id.
     */
    public View getRoot() {
        return mainContent;
    }
}
