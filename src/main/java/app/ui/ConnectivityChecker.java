package app.ui;

import com.cylenex.autosync.sync.SyncSettings;

/**
 * The app-lock state: the app counts as unlocked when no app lock is set, or once the lock screen
 * has accepted the PIN or fingerprint in this process, until it is shown again.
 */
public final class ConnectivityChecker {
    public static final ConnectivityChecker INSTANCE = new ConnectivityChecker();

    private volatile boolean unlocked;

    private ConnectivityChecker() {
    }

    public final boolean isAvailable() {
        return unlocked || !SyncSettings.getInstance().isAppLockEnabled();
    }

    public final void markUnlocked() {
        unlocked = true;
    }

    public final void markLocked() {
        unlocked = false;
    }
}
