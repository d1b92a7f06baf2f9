/*
 * Binds one synced-folder row. setFolderPair and setDisplayStyle store a value, mark the binding
 * dirty and request a rebind. executeBindings later copies the pair's name, folders, sync method,
 * cached paths and enabled flag into the row's views. A single dirty flag covers both variables,
 * so any change redraws the whole row.
 */
package app.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.megasync.R;

import java.io.File;

/**
 * One folder pair in the synced-folders list (layout folder_pairs_item). Variables: folderPair,
 * shown with its name, folders, sync method, cached folder errors and enabled state; displayStyle,
 * the tint of the local storage icon (see UiUtils).
 */
public final class FolderPairItemBinding extends ViewDataBinding {
    public final View itemLayout;
    public final TextView folderPairName;
    public final TextView folderPairLocalFolder;
    public final TextView localFolderError;
    public final TextView folderPairRemoteFolder;
    public final TextView remoteFolderError;
    public final TextView folderPairSyncMethod;
    public final SwitchCompat enabledSwitch;
    public final ImageButton menuButton;
    private FolderPair folderPair;
    private int displayStyle;
    /**
     * Starts true so the first pass after a pair is set fills the row; it is cleared only once a
     * pair has actually been bound.
     */
    private boolean dirty = true;

    private FolderPairItemBinding(View root) {
        // There is no binding component and there are no observable local fields, so the row
        // changes only through the setters.
        super(null, root, 0);
        itemLayout = root.findViewById(R.id.itemLayout);
        folderPairName = root.findViewById(R.id.folderPairName);
        folderPairLocalFolder = root.findViewById(R.id.folderPairLocalFolder);
        localFolderError = root.findViewById(R.id.localFolderError);
        folderPairRemoteFolder = root.findViewById(R.id.folderPairRemoteFolder);
        remoteFolderError = root.findViewById(R.id.remoteFolderError);
        folderPairSyncMethod = root.findViewById(R.id.folderPairSyncMethod);
        enabledSwitch = root.findViewById(R.id.enabledSwitch);
        menuButton = root.findViewById(R.id.menuButton);
    }

    public static FolderPairItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the returned view is the row itself, with layout
        // params taken from parent; it is added by hand when asked.
        View view = inflater.inflate(R.layout.folder_pairs_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new FolderPairItemBinding(view);
    }

    public void setFolderPair(FolderPair folderPair) {
        this.folderPair = folderPair;
        dirty = true;
        requestRebind();
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // With no pair yet the flag stays set, so the next pass after setFolderPair still binds.
        if (!dirty || folderPair == null) {
            return;
        }
        dirty = false;
        String localFolder = folderPair.getLocalFolder();
        // A pair without a name is shown by its local folder's name.
        String name = folderPair.getName();
        // TextUtils.isEmpty covers both null and empty names; for example, an unnamed pair with
        // local folder /storage/emulated/0/DCIM is shown as DCIM.
        folderPairName.setText(TextUtils.isEmpty(name) ? new File(localFolder).getName() : name);
        folderPairLocalFolder.setText(StorageUtils.abbreviatePath(localFolder));
        // displayStyle is passed as the tint for the storage icon, which is chosen from the local
        // path.
        UiUtils.setStartDrawable(folderPairLocalFolder, StorageUtils.getStorageIcon(localFolder), displayStyle);
        folderPairRemoteFolder.setText(folderPair.getRemoteFolderDisplay());
        folderPairSyncMethod.setText(folderPair.getSyncMethodName());
        // Each cached path goes into its error view, which is visible only when the value is not
        // null.
        showError(localFolderError, folderPair.getCachedLocalPath());
        showError(remoteFolderError, folderPair.getCachedRemotePath());
        enabledSwitch.setChecked(folderPair.isEnabled());
    }

    /** Shows the folder error text, or hides the view when there is none. */
    static void showError(TextView view, String error) {
        view.setText(error);
        view.setVisibility(error != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }
}
