package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's ids used as view-tag keys (R.id), as the code refers to them.
 */
public final class TagKeys {
    private TagKeys() {
    }
    public static final int on_back_pressed_dispatcher_owner = R.id.view_tree_on_back_pressed_dispatcher_owner;
}
