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
import com.google.android.material.textfield.TextInputLayout;

/**
 * The folder pair editor's form (layout folder_pair_edit_activity). Variables: folderPair, whose
 * name, folders, enabled state, folder options, name patterns and cached folder errors the form
 * is filled with; labelStyle, the tint of the local storage icon (see UiUtils). The editor sets
 * the rest of the form itself.
 */
public final class FolderPairEditBinding extends ViewDataBinding {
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
    private FolderPair folderPair;
    private int labelStyle;
    private int dirtyFlags = DIRTY_FOLDER_PAIR | DIRTY_LABEL_STYLE;

    private FolderPairEditBinding(View root) {
        super(null, root, 0);
        name = root.findViewById(IdResources.name);
        localFolder = root.findViewById(IdResources.localFolder);
        localFolderError = root.findViewById(IdResources.localFolderError);
        unwriteableFolderError = root.findViewById(IdResources.unwriteableFolderError);
        remoteFolderLabel = root.findViewById(IdResources.remoteFolderLabel);
        remoteFolder = root.findViewById(IdResources.remoteFolder);
        remoteFolderError = root.findViewById(IdResources.remoteFolderError);
        folderPairAlreadyConfiguredError = root.findViewById(IdResources.folderPairAlreadyConfiguredError);
        userGuideLink = root.findViewById(IdResources.userGuideLink);
        syncMethod = root.findViewById(IdResources.syncMethod);
        waitBeforeDelete = root.findViewById(IdResources.waitBeforeDelete);
        waitBeforeDeleteSpinner = root.findViewById(IdResources.waitBeforeDeleteSpinner);
        waitBeforeDeleteDays = root.findViewById(IdResources.waitBeforeDeleteDays);
        waitBeforeDeleteDaysUnitLabel = root.findViewById(IdResources.waitBeforeDeleteDaysUnitLabel);
        remotePermanentDelete = root.findViewById(IdResources.remotePermanentDelete);
        excludeHiddenFiles = root.findViewById(IdResources.excludeHiddenFiles);
        excludeSubdirs = root.findViewById(IdResources.excludeSubdirs);
        deleteEmptySubdirs = root.findViewById(IdResources.deleteEmptySubdirs);
        useNamePatterns = root.findViewById(IdResources.useNamePatterns);
        configureNamePatterns = root.findViewById(IdResources.configureNamePatterns);
        useNamePatternsMessage = root.findViewById(IdResources.useNamePatternsMessage);
        includeNamePatternsInputLayout = root.findViewById(IdResources.includeNamePatternsInputLayout);
        includeNamePatterns = root.findViewById(IdResources.includeNamePatterns);
        excludeNamePatternsInputLayout = root.findViewById(IdResources.excludeNamePatternsInputLayout);
        excludeNamePatterns = root.findViewById(IdResources.excludeNamePatterns);
        defaultSyncOptionsDivider = root.findViewById(IdResources.defaultSyncOptionsDivider);
        useDefaultSyncOptions = root.findViewById(IdResources.useDefaultSyncOptions);
        defaultSyncOptionsMessage = root.findViewById(IdResources.defaultSyncOptionsMessage);
        syncOptionsGroup = root.findViewById(IdResources.syncOptionsGroup);
        fileSizeLimitsWifiUploadLabel = root.findViewById(IdResources.fileSizeLimitsWifiUploadLabel);
        fileSizeLimitsWifiUpload = root.findViewById(IdResources.fileSizeLimitsWifiUpload);
        fileSizeLimitsWifiDownloadLabel = root.findViewById(IdResources.fileSizeLimitsWifiDownloadLabel);
        fileSizeLimitsWifiDownload = root.findViewById(IdResources.fileSizeLimitsWifiDownload);
        fileSizeLimits3gSameAsWifi = root.findViewById(IdResources.fileSizeLimits3gSameAsWifi);
        fileSizeLimits3gUploadLabel = root.findViewById(IdResources.fileSizeLimits3gUploadLabel);
        fileSizeLimits3gUpload = root.findViewById(IdResources.fileSizeLimits3gUpload);
        fileSizeLimits3gDownloadLabel = root.findViewById(IdResources.fileSizeLimits3gDownloadLabel);
        fileSizeLimits3gDownload = root.findViewById(IdResources.fileSizeLimits3gDownload);
        autosyncEnabled = root.findViewById(IdResources.autosyncEnabled);
        autosyncNetworkType = root.findViewById(IdResources.autosyncNetworkType);
        autosync3gRoaming = root.findViewById(IdResources.autosync3gRoaming);
        autosyncOnlySelectedWifis = root.findViewById(IdResources.autosyncOnlySelectedWifis);
        autosyncSelectedWifis = root.findViewById(IdResources.autosyncSelectedWifis);
        autosyncCharging = root.findViewById(IdResources.autosyncCharging);
        autosyncBatteryLevelGroup = root.findViewById(IdResources.autosyncBatteryLevelGroup);
        autosyncBatteryLevel = root.findViewById(IdResources.autosyncBatteryLevel);
        instantUpload = root.findViewById(IdResources.instantUpload);
        syncEnabled = root.findViewById(IdResources.syncEnabled);
    }

    public static FolderPairEditBinding inflate(LayoutInflater inflater) {
        return new FolderPairEditBinding(inflater.inflate(LayoutResources.folder_pair_edit_activity, null, false));
    }

    public void setFolderPair(FolderPair folderPair) {
        this.folderPair = folderPair;
        dirtyFlags |= DIRTY_FOLDER_PAIR;
        requestRebind();
    }

    public void setLabelStyle(int labelStyle) {
        this.labelStyle = labelStyle;
        dirtyFlags |= DIRTY_LABEL_STYLE;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        int flags = dirtyFlags;
        dirtyFlags = 0;
        if (folderPair == null) {
            return;
        }
        String local = folderPair.getLocalFolder();
        if ((flags & DIRTY_FOLDER_PAIR) != 0) {
            name.setText(folderPair.getName());
            localFolder.setText(StorageUtils.abbreviatePath(local));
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
        if (flags != 0) {
            UiUtils.setStartDrawable(localFolder, StorageUtils.getStorageIcon(local), labelStyle);
        }
    }

    @Override
    public void invalidateAll() {
        dirtyFlags = DIRTY_FOLDER_PAIR | DIRTY_LABEL_STYLE;
        requestRebind();
    }
}
