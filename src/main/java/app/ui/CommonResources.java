package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's resources of several types, as the code refers to them.
 */
public final class CommonResources {
    private CommonResources() {
    }
    public static final int upIndicator = R.drawable.up_indicator;
    public static final int defaultCloudIcon = R.drawable.default_cloud_icon;
}
