package tt;

import android.app.Activity;

import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.util.BatteryOptimizer;

/**
 * Warns when the device's battery optimization can stop autosync: the battery dialog with the
 * device's instructions for exempting the app.
 */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    public static void check(Activity activity) {
        if (SyncConditions.INSTANCE.isAutosyncEnabled() && !BatteryOptimizer.INSTANCE.isIgnoringBatteryOptimizations()) {
            BatteryOptimizer.INSTANCE.showBatteryDialog(activity);
        }
    }
}
