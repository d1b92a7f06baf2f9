package tt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cylenex.autosync.settings.ChangeLogActivity;
import com.cylenex.autosync.util.SystemInfo;

import app.ui.AppContextHolder;

/**
 * The first launch after an app update shows what is new (the change log).
 */
public final class LaunchCheck {
    private LaunchCheck() {
    }

    public static void check(Activity activity) {
        SharedPreferences prefs = AppContextHolder.INSTANCE.getPreferences();
        int versionCode = SystemInfo.Companion.getInstance().getVersionCode();
        int lastVersionCode = prefs.getInt("PREF_LAST_VERSION_CODE", 0);
        if (lastVersionCode != versionCode) {
            prefs.edit().putInt("PREF_LAST_VERSION_CODE", versionCode).apply();
            // A first install has nothing to tell about.
            if (lastVersionCode != 0) {
                activity.startActivity(new Intent(activity, ChangeLogActivity.class));
            }
        }
    }
}
