package app.ui;

import com.cylenex.megasync.R;

/**
 * Names of the app's XML resources (R.xml), as the code refers to them.
 */
public final class XmlResources {
    private XmlResources() {
    }
    public static final int backupSettingsPreferences = R.xml.settings_backup;
}
