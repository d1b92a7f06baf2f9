package app.ui;

import android.view.View;

import com.cylenex.autosync.dirchooser.RemoteDirChooser;

/**
 * Shows the remote folder chooser's state: the folder, the message, the progress, and the buttons
 * enabled only while a folder of a connected account is shown.
 */
public final class RemoteDirChooserBindingImpl extends RemoteDirChooserBinding {
    private boolean dirty = true;

    RemoteDirChooserBindingImpl(View root) {
        super(null, root, 0);
    }

    @Override
    public void setDirChooser(RemoteDirChooser.DirChooserModel dirChooser) {
        this.dirChooser = dirChooser;
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        RemoteDirChooser.DirChooserModel model = dirChooser;
        if (!dirty || model == null) {
            return;
        }
        dirty = false;
        currentPath.setText(model.getDisplayPath());
        message.setText(model.getMessage());
        message.setVisibility(model.getMessage() != null ? View.VISIBLE : View.GONE);
        progress.setVisibility(model.isLoading() ? View.VISIBLE : View.GONE);
        newFolderButton.setEnabled(model.canSelect());
        selectButton.setEnabled(model.canSelect());
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }
}
