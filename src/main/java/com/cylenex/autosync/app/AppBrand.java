/*
 * Supplies this build's branding values to AppBrandBase and decides whether paid features are
 * unlocked. Unlock checks go through one process-wide UnlockChecker. It asks LicenseState first,
 * then falls back to an unlock code saved in the default shared preferences. Code-based unlocks
 * need the stored code to match unlockCodePattern, which the static initializer sets once when the
 * class loads.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cylenex.mega.MegaLoginActivity;

import java.io.UnsupportedEncodingException;

public class AppBrand extends AppBrandBase {
    @Override
    public String getLogFileName() {
        return "megasync.log";
    }

    @Override
    protected boolean isLicensed(Context context) {
        UnlockChecker unlockChecker = UnlockChecker.getInstance(context);
        // Only a pro license counts here; a stored unlock code never makes this true.
        return unlockChecker.isProEnabled();
    }

    private static class UnlockChecker {
        /**
         * Created on the first getInstance call and shared by every caller afterwards.
         */
        private static UnlockChecker instance = null;
        private Context appContext;

        private UnlockChecker(Context appContext) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an Activity.
            this.appContext = appContext.getApplicationContext();
        }

        static UnlockChecker getInstance(Context context) {
            // Locking on the class stops two concurrent first calls from creating two instances;
            // contexts passed on later calls are ignored.
            synchronized (UnlockChecker.class) {
                if (instance == null) {
                    instance = new UnlockChecker(context);
                }
                return instance;
            }
        }

        boolean isProEnabled() {
            return LicenseState.getInstance().hasProLicense();
        }

        boolean isBasicUnlocked() {
            if (LicenseState.getInstance().hasBasicLicense())
                return true;
            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null);
            // String.matches needs the whole code to match the pattern, not just part of it.
            return (unlockCode != null) && unlockCode.matches(unlockCodePattern);
        }

        boolean isFullUnlocked() {
            if (LicenseState.getInstance().hasFullLicense())
                return true;
            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null);
            // Stricter than the basic check: a code that matches the pattern but starts with "mb"
            // passes the basic check and fails this one.
            return (unlockCode != null) && unlockCode.matches(unlockCodePattern)
                    && unlockCode.startsWith("ma") && unlockCode.endsWith("u");
        }
    }

    @Override
    public String getSupportEmail() {
        return "support@vendor.example";
    }

    // Pattern that a stored unlock code must match
    private static String unlockCodePattern = "";
    static {
        try {
            // Decoded once at class load; both code checks use the result as a regular expression.
            unlockCodePattern = new String(com.cylenex.autosync.util.StringDecoder.decode("lrjxwnd5nvofg6ztpu"), "US-ASCII");
        } catch (UnsupportedEncodingException ignore) {
        }
    }
    @Override
    protected boolean isUnlockedByCode(Context context) {
        UnlockChecker unlockChecker = UnlockChecker.getInstance(context);
        // The full check runs only when the basic check returns false.
        return unlockChecker.isBasicUnlocked() || unlockChecker.isFullUnlocked();
    }

    @Override
    public String getUserGuideUrl() {
        return "https://vendor.example/userguide/?app=megasync";
    }

    @Override
    protected boolean isSpecialCodeUnlocked(Context context) {
        UnlockChecker unlockChecker = UnlockChecker.getInstance(context);
        // Only the stricter full check counts here, so a code that passes only the basic check is
        // not enough.
        return unlockChecker.isFullUnlocked();
    }

    @Override
    public String getUpgradesUrl() {
        return "https://vendor.example/docs/upgrades/?app=megasync";
    }

    @Override
    public String getSdCardKitkatUrl() {
        return "https://vendor.example/docs/sdcard-on-kitkat/";
    }

    @Override
    public String getSdCardLollipopUrl() {
        return "https://vendor.example/docs/sdcard-on-lollipop/";
    }

    @Override
    public String getAppNewsUrl() {
        return "https://vendor.example/appnews/megasync/app-news";
    }

    @Override
    public String getBackupFolder() {
        return "MegaSync/backup";
    }

    @Override
    public String getSettingsBackupFileName() {
        return "MegaSyncSettings.bkp";
    }

    @Override
    public String getSyncFilesFolder() {
        return "MegaSyncFiles";
    }

    @Override
    public String getAdditionalNotice() {
        return "";
    }

    @Override
    public Class getLoginActivity() {
        return MegaLoginActivity.class;
    }
}
