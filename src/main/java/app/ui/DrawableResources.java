package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's drawables (R.drawable), as the code refers to them.
 */
public final class DrawableResources {
    private DrawableResources() {
    }
    public static final int homeAsUpIcon = R.drawable.home_as_up_icon;
    public static final int ic_folder = R.drawable.ic_folder;
    public static final int ic_folder_up = R.drawable.ic_folder_up;
    public static final int mega_cloud_icon = R.drawable.mega_cloud_icon;
    public static final int ic_notification = R.drawable.ic_notification;
}
