package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.megasync.R;

/**
 * Binding of the remote folder chooser (layout dir_chooser_activity): the folder shown, a message,
 * the list of folders or accounts, the progress while a folder loads, and the new-folder and
 * select buttons. The variable is the chooser's state.
 */
public abstract class RemoteDirChooserBinding extends ViewDataBinding {
    public final TextView currentPath;
    public final TextView message;
    public final ListView dirList;
    public final View progress;
    public final Button newFolderButton;
    public final Button selectButton;
    protected RemoteDirChooser.DirChooserModel dirChooser;

    /**
     * _localFieldCount goes straight to ViewDataBinding, which sizes its tracking of observable
     * fields by it.
     */
    protected RemoteDirChooserBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
        currentPath = _root.findViewById(R.id.currentPath);
        message = _root.findViewById(R.id.message);
        dirList = _root.findViewById(R.id.dirList);
        progress = _root.findViewById(R.id.progress);
        newFolderButton = _root.findViewById(R.id.newFolderButton);
        selectButton = _root.findViewById(R.id.selectButton);
    }

    public static RemoteDirChooserBinding inflate(LayoutInflater inflater) {
        return new RemoteDirChooserBindingImpl(inflater.inflate(R.layout.dir_chooser_activity, null, false));
    }

    public abstract void setDirChooser(RemoteDirChooser.DirChooserModel dirChooser);
}
