package com.cylenex.autosync.app;

/**
 * The upgrade tab of the main screen and the content of UpgradeActivity: the upgrade list as
 * app.ui.UpgradeFragment builds it.
 */
public class UpgradeFragment extends app.ui.UpgradeFragment {
}
