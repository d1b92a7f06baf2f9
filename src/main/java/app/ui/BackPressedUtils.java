/*
 * Stores the dispatcher owner on a view as a tag under a fixed resource id, so code that reads
 * that tag from the view can find it.
 */
package app.ui;

import android.view.View;

import androidx.activity.OnBackPressedDispatcherOwner;

import com.cylenex.megasync.R;

public abstract class BackPressedUtils {
    public static final void setBackPressedOwner(View view, OnBackPressedDispatcherOwner onBackPressedDispatcherOwner) {
        view.setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, onBackPressedDispatcherOwner);
    }
}
