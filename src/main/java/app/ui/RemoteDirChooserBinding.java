package app.ui;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.cylenex.autosync.dirchooser.RemoteDirChooser;

public abstract class RemoteDirChooserBinding extends ViewDataBinding {
    protected RemoteDirChooser.DirChooserModel dirChooser;

    /**
     * _localFieldCount goes straight to ViewDataBinding, which sizes its tracking of observable
     * fields by it.
     */
    protected RemoteDirChooserBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setDirChooser(RemoteDirChooser.DirChooserModel dirChooser);
}
