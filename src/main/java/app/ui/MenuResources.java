package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's menus (R.menu), as the code refers to them.
 */
public final class MenuResources {
    private MenuResources() {
    }
    public static final int folder_pairs = R.menu.folder_pairs;
    public static final int folder_pair_item = R.menu.folder_pair_item;
    public static final int folderPairEdit = R.menu.folder_pair_edit;
    public static final int upgrade_menu = R.menu.upgrade_menu;
}
