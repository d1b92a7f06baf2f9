package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's theme attributes (R.attr), as the code refers to them.
 */
public final class AttrResources {
    private AttrResources() {
    }
    public static final int draggingItemBackground = R.attr.draggingItemBackground;
    public static final int itemBackground = R.attr.itemBackground;
}
