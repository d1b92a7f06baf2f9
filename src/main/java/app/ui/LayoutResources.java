package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's layouts (R.layout), as the code refers to them.
 */
public final class LayoutResources {
    private LayoutResources() {
    }
    public static final int folder_pairs_fragment = R.layout.folder_pairs_fragment;
    public static final int folder_pairs_header = R.layout.folder_pairs_header;
    public static final int folder_pairs_footer = R.layout.folder_pairs_footer;
    public static final int folder_pairs_item = R.layout.folder_pairs_item;
    public static final int folder_pair_edit_activity = R.layout.folder_pair_edit_activity;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int dir_chooser_activity = R.layout.dir_chooser_activity;
    public static final int dir_chooser_item = R.layout.dir_chooser_item;
    public static final int dir_chooser_storage_item = R.layout.dir_chooser_storage_item;
    public static final int dir_chooser_account_item = R.layout.dir_chooser_account_item;
    public static final int wifiSelectorActivity = R.layout.wifi_selector_activity;
    public static final int wifiListItem = R.layout.wifi_list_item;
    public static final int addWifiDialog = R.layout.add_wifi_dialog;
    public static final int itemFolderPair = R.layout.item_folder_pair;
    public static final int dlg_sync_cellular_confirm = R.layout.dlg_sync_cellular_confirm;
    public static final int input_box = R.layout.input_box;
    public static final int sd_card_access_dialog = R.layout.sd_card_access_dialog;
    public static final int edit_activity = R.layout.edit_activity;
}
