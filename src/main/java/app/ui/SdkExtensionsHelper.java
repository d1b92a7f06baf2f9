/*
 * Reports the ad services SDK extension version, or 0 on devices below API R, where SdkExtensions
 * does not exist.
 */
package app.ui;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionsHelper {
    public static final SdkExtensionsHelper INSTANCE = new SdkExtensionsHelper();

    private SdkExtensionsHelper() {}

    public final int getExtensionVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return ExtensionVersionProvider.INSTANCE.getExtensionVersion();
    }

    /**
     * Keeps the SdkExtensions call in a separate class that is reached only after the API level
     * check.
     */
    private static final class ExtensionVersionProvider {
        public static final ExtensionVersionProvider INSTANCE = new ExtensionVersionProvider();

        public final int getExtensionVersion() {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }
    }
}
