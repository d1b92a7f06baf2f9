package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's resources read to tell test devices, as the code refers to them.
 */
public final class TestDeviceResources {
    private TestDeviceResources() {
    }
    public static final int testDeviceIds = R.array.testDeviceIds;
}
