package app.ui;

import android.view.View;

public abstract class BackPressedUtils {
    public static final void setBackPressedOwner(View view, ut onBackPressedDispatcherOwner) {
        pm.e(view, "<this>");
        pm.e(onBackPressedDispatcherOwner, "onBackPressedDispatcherOwner");
        // Stored as a view tag under a resource key, so the owner can be read back from the view
        // later.
        view.setTag(TagKeys.on_back_pressed_dispatcher_owner, onBackPressedDispatcherOwner);
    }
}
