/*
 * Binds the folder pair editor form: inflate looks up every view once, and the two setters store a
 * value, set its bit in dirtyFlags and ask the data-binding runtime to rebind. executeBindings
 * then copies the pair's fields into the views when the pair is dirty, and refreshes the local
 * folder's start icon when either value changed. dirtyFlags is the state shared by the setters,
 * invalidateAll and executeBindings; it starts with both bits set, so the first pass after a pair
 * is set fills everything.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.megasync.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The folder pair editor's form (layout folder_pair_edit_activity). Variables: folderPair, whose
 * name, folders, enabled state, folder options, name patterns and cached folder errors the form
 * is filled with; labelStyle, the tint of the local storage icon (see UiUtils). The editor sets
 * the rest of the form itself.
 */
public final class FolderPairEditBinding extends ViewDataBinding {
    /**
     * Bits of dirtyFlags; each setter ORs in its own, so several changes made before a rebind are
     * applied together in one pass.
     */
    private static final int DIRTY_FOLDER_PAIR = 1;
    private static final int DIRTY_LABEL_STYLE = 2;

    public final EditText name;
    public final EditText localFolder;
    public final TextView localFolderError;
    public final TextView unwriteableFolderError;
    public final TextView remoteFolderLabel;
    public final EditText remoteFolder;
    public final TextView remoteFolderError;
    public final TextView folderPairAlreadyConfiguredError;
    public final TextView userGuideLink;
    public final Spinner syncMethod;
    public final CheckBox waitBeforeDelete;
    public final Spinner waitBeforeDeleteSpinner;
    public final EditText waitBeforeDeleteDays;
    public final TextView waitBeforeDeleteDaysUnitLabel;
    public final CheckBox remotePermanentDelete;
    public final CheckBox excludeHiddenFiles;
    public final CheckBox excludeSubdirs;
    public final CheckBox deleteEmptySubdirs;
    public final CheckBox useNamePatterns;
    public final Button configureNamePatterns;
    public final TextView useNamePatternsMessage;
    public final TextInputLayout includeNamePatternsInputLayout;
    public final EditText includeNamePatterns;
    public final TextInputLayout excludeNamePatternsInputLayout;
    public final EditText excludeNamePatterns;
    public final View defaultSyncOptionsDivider;
    public final CheckBox useDefaultSyncOptions;
    public final TextView defaultSyncOptionsMessage;
    public final ViewGroup syncOptionsGroup;
    public final TextView fileSizeLimitsWifiUploadLabel;
    public final Spinner fileSizeLimitsWifiUpload;
    public final TextView fileSizeLimitsWifiDownloadLabel;
    public final Spinner fileSizeLimitsWifiDownload;
    public final CheckBox fileSizeLimits3gSameAsWifi;
    public final TextView fileSizeLimits3gUploadLabel;
    public final Spinner fileSizeLimits3gUpload;
    public final TextView fileSizeLimits3gDownloadLabel;
    public final Spinner fileSizeLimits3gDownload;
    public final SwitchCompat autosyncEnabled;
    public final Spinner autosyncNetworkType;
    public final CheckBox autosync3gRoaming;
    public final CheckBox autosyncOnlySelectedWifis;
    public final TextView autosyncSelectedWifis;
    public final CheckBox autosyncCharging;
    public final ViewGroup autosyncBatteryLevelGroup;
    public final Spinner autosyncBatteryLevel;
    public final CheckBox instantUpload;
    public final SwitchCompat syncEnabled;
    /**
     * Null until setFolderPair is called; while it is null, executeBindings leaves the views as
     * inflated.
     */
    private FolderPair folderPair;
    /**
     * Passed as the tint when the local folder's icon is set; 0 until setLabelStyle is called.
     */
    private int labelStyle;
    /**
     * Cleared at the start of each executeBindings; any bit set after that is kept for the next
     * pass.
     */
    private int dirtyFlags = DIRTY_FOLDER_PAIR | DIRTY_LABEL_STYLE;

    private FolderPairEditBinding(View root) {
        // No binding component and no observed fields (0), so only the setters and invalidateAll
        // start a rebind.
        super(null, root, 0);
        // Each id must exist in folder_pair_edit_activity, otherwise the field stays null.
        name = root.findViewById(R.id.name);
        localFolder = root.findViewById(R.id.localFolder);
        localFolderError = root.findViewById(R.id.localFolderError);
        unwriteableFolderError = root.findViewById(R.id.unwriteableFolderError);
        remoteFolderLabel = root.findViewById(R.id.remoteFolderLabel);
        remoteFolder = root.findViewById(R.id.remoteFolder);
        remoteFolderError = root.findViewById(R.id.remoteFolderError);
        folderPairAlreadyConfiguredError = root.findViewById(R.id.folderPairAlreadyConfiguredError);
        userGuideLink = root.findViewById(R.id.userGuideLink);
        syncMethod = root.findViewById(R.id.syncMethod);
        waitBeforeDelete = root.findViewById(R.id.waitBeforeDelete);
        waitBeforeDeleteSpinner = root.findViewById(R.id.waitBeforeDeleteSpinner);
        waitBeforeDeleteDays = root.findViewById(R.id.waitBeforeDeleteDays);
        waitBeforeDeleteDaysUnitLabel = root.findViewById(R.id.waitBeforeDeleteDaysUnitLabel);
        remotePermanentDelete = root.findViewById(R.id.remotePermanentDelete);
        excludeHiddenFiles = root.findViewById(R.id.excludeHiddenFiles);
        excludeSubdirs = root.findViewById(R.id.excludeSubdirs);
        deleteEmptySubdirs = root.findViewById(R.id.deleteEmptySubdirs);
        useNamePatterns = root.findViewById(R.id.useNamePatterns);
        configureNamePatterns = root.findViewById(R.id.configureNamePatterns);
        useNamePatternsMessage = root.findViewById(R.id.useNamePatternsMessage);
        includeNamePatternsInputLayout = root.findViewById(R.id.includeNamePatternsInputLayout);
        includeNamePatterns = root.findViewById(R.id.includeNamePatterns);
        excludeNamePatternsInputLayout = root.findViewById(R.id.excludeNamePatternsInputLayout);
        excludeNamePatterns = root.findViewById(R.id.excludeNamePatterns);
        defaultSyncOptionsDivider = root.findViewById(R.id.defaultSyncOptionsDivider);
        useDefaultSyncOptions = root.findViewById(R.id.useDefaultSyncOptions);
        defaultSyncOptionsMessage = root.findViewById(R.id.defaultSyncOptionsMessage);
        syncOptionsGroup = root.findViewById(R.id.syncOptionsGroup);
        fileSizeLimitsWifiUploadLabel = root.findViewById(R.id.fileSizeLimitsWifiUploadLabel);
        fileSizeLimitsWifiUpload = root.findViewById(R.id.fileSizeLimitsWifiUpload);
        fileSizeLimitsWifiDownloadLabel = root.findViewById(R.id.fileSizeLimitsWifiDownloadLabel);
        fileSizeLimitsWifiDownload = root.findViewById(R.id.fileSizeLimitsWifiDownload);
        fileSizeLimits3gSameAsWifi = root.findViewById(R.id.fileSizeLimits3gSameAsWifi);
        fileSizeLimits3gUploadLabel = root.findViewById(R.id.fileSizeLimits3gUploadLabel);
        fileSizeLimits3gUpload = root.findViewById(R.id.fileSizeLimits3gUpload);
        fileSizeLimits3gDownloadLabel = root.findViewById(R.id.fileSizeLimits3gDownloadLabel);
        fileSizeLimits3gDownload = root.findViewById(R.id.fileSizeLimits3gDownload);
        autosyncEnabled = root.findViewById(R.id.autosyncEnabled);
        autosyncNetworkType = root.findViewById(R.id.autosyncNetworkType);
        autosync3gRoaming = root.findViewById(R.id.autosync3gRoaming);
        autosyncOnlySelectedWifis = root.findViewById(R.id.autosyncOnlySelectedWifis);
        autosyncSelectedWifis = root.findViewById(R.id.autosyncSelectedWifis);
        autosyncCharging = root.findViewById(R.id.autosyncCharging);
        autosyncBatteryLevelGroup = root.findViewById(R.id.autosyncBatteryLevelGroup);
        autosyncBatteryLevel = root.findViewById(R.id.autosyncBatteryLevel);
        instantUpload = root.findViewById(R.id.instantUpload);
        syncEnabled = root.findViewById(R.id.syncEnabled);
    }

    public static FolderPairEditBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root has no parent layout params until it is added.
        return new FolderPairEditBinding(inflater.inflate(R.layout.folder_pair_edit_activity, null, false));
    }

    /**
     * Passing null leaves the old texts on screen, because executeBindings returns early without a
     * pair.
     */
    public void setFolderPair(FolderPair folderPair) {
        this.folderPair = folderPair;
        dirtyFlags |= DIRTY_FOLDER_PAIR;
        requestRebind();
    }

    /**
     * Changing only the style leaves the pair's texts alone; the next pass refreshes just the icon
     * tint.
     */
    public void setLabelStyle(int labelStyle) {
        this.labelStyle = labelStyle;
        dirtyFlags |= DIRTY_LABEL_STYLE;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // The flags are read and cleared before the null check, so a rebind with no pair drops the
        // dirty bits; a later setFolderPair sets DIRTY_FOLDER_PAIR again, and that redraws the
        // icon with the current style as well.
        int flags = dirtyFlags;
        dirtyFlags = 0;
        if (folderPair == null) {
            return;
        }
        // The local path is read once and used for both the shown text and the storage icon.
        String local = folderPair.getLocalFolder();
        if ((flags & DIRTY_FOLDER_PAIR) != 0) {
            name.setText(folderPair.getName());
            // The field shows StorageUtils' abbreviated form of the path, not the full path stored
            // in the pair.
            localFolder.setText(StorageUtils.abbreviatePath(local));
            // The cached path results of each folder feed the error text below it through
            // FolderPairItemBinding.showError.
            FolderPairItemBinding.showError(localFolderError, folderPair.getCachedLocalPath());
            remoteFolder.setText(folderPair.getRemoteFolderDisplay());
            FolderPairItemBinding.showError(remoteFolderError, folderPair.getCachedRemotePath());
            excludeHiddenFiles.setChecked(folderPair.isExcludeHiddenFiles());
            excludeSubdirs.setChecked(folderPair.isExcludeSubdirs());
            deleteEmptySubdirs.setChecked(folderPair.isDeleteEmptySubdirs());
            remotePermanentDelete.setChecked(folderPair.isRemotePermanentDelete());
            includeNamePatterns.setText(folderPair.getIncludeNamePatterns());
            excludeNamePatterns.setText(folderPair.getExcludeNamePatterns());
            syncEnabled.setChecked(folderPair.isEnabled());
        }
        // Any dirty bit redraws the icon, since a new pair may live on another storage and a new
        // style changes the tint. Example: flags 2 alone skips the texts above but still sets the
        // icon.
        if (flags != 0) {
            UiUtils.setStartDrawable(localFolder, StorageUtils.getStorageIcon(local), labelStyle);
        }
    }

    @Override
    public void invalidateAll() {
        // Marks both values dirty so the next pass refills every bound view and the icon, even if
        // neither setter was called.
        dirtyFlags = DIRTY_FOLDER_PAIR | DIRTY_LABEL_STYLE;
        requestRebind();
    }
}
