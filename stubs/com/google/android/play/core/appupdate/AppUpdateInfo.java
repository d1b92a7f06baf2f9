// Stand-in for Play Core's AppUpdateInfo (com.google.android.play.core.appupdate). Play Core is
// not available here: the only info handed out says that no update is available.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    /** UpdateAvailability.UPDATE_NOT_AVAILABLE and InstallStatus.UNKNOWN. */
    static final AppUpdateInfo NO_UPDATE = new AppUpdateInfo(1, 0);

    private final int updateAvailability;
    private final int installStatus;

    private AppUpdateInfo(int updateAvailability, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
