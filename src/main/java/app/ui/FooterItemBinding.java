package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cylenex.megasync.R;

/**
 * The last row of the synced-folders list (layout folder_pairs_footer): add and help buttons.
 * Variables folderPairCount and proVersion: the free edition's one pair is used up when it is not
 * the pro version and a pair exists; then the add button is hidden and the limit is explained.
 */
public final class FooterItemBinding extends ViewDataBinding {
    public final Button addFolderPairButton;
    public final Button helpButton;
    public final TextView limitMessage;
    private int folderPairCount;
    private boolean proVersion;
    private boolean dirty = true;

    private FooterItemBinding(View root) {
        super(null, root, 0);
        addFolderPairButton = root.findViewById(R.id.addFolderPairButton);
        helpButton = root.findViewById(R.id.helpButton);
        limitMessage = root.findViewById(R.id.limitMessage);
    }

    public static FooterItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.folder_pairs_footer, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new FooterItemBinding(view);
    }

    public void setFolderPairCount(int folderPairCount) {
        this.folderPairCount = folderPairCount;
        dirty = true;
        requestRebind();
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        if (!dirty) {
            return;
        }
        dirty = false;
        boolean limitReached = !proVersion && folderPairCount >= 1;
        addFolderPairButton.setVisibility(limitReached ? View.GONE : View.VISIBLE);
        limitMessage.setVisibility(limitReached ? View.VISIBLE : View.GONE);
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }
}
