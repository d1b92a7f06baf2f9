package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's view ids (R.id) of layouts, as the code refers to them.
 */
public final class LayoutIds {
    private LayoutIds() {
    }
}
