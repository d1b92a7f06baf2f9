// Stand-in for Play Core's InstallState (com.google.android.play.core.install): the state of an
// update download. Play Core is not available here, so no state is ever reported.
package com.google.android.play.core.install;

public final class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
