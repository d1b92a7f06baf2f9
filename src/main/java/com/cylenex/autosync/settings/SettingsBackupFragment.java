/*
 * Builds the backup settings screen from XML and fills the backup entry's summary with the cloud
 * name. It then attaches click listeners to the backup and restore entries, each built with this
 * fragment. The two public handlers pass the injected activity to the matching backup or restore
 * action.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.cylenex.autosync.util.SummaryBuilder;
import com.cylenex.autosync.util.SupportActions;
import com.cylenex.megasync.R;

import javax.inject.Inject;

public class SettingsBackupFragment extends SettingsBaseFragment {

    /**
     * Set by the generated member injector rather than by the framework, so it stays null until
     * injection has run.
     */
    @Inject
    Activity activity;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.settings_backup);
        PreferenceGroup screen = getPreferenceScreen();

        // Both keys must exist in the settings XML. findPreference returns null for a missing key,
        // and the calls that follow would then throw.
        Preference backupButton = screen.findPreference("PREF_BACKUP_SETTINGS");
        SummaryBuilder sb = SummaryBuilder.create(this, R.string.hint_backup_settings);
        sb.addArgument("cloud_name", getString(R.string.cloud_name));
        backupButton.setSummary(sb.build());
        backupButton.setOnPreferenceClickListener(new BackupClickListener(this));

        Preference restoreButton = screen.findPreference("PREF_RESTORE_SETTINGS");
        restoreButton.setOnPreferenceClickListener(new RestoreClickListener(this));
    }

    public boolean onBackupClicked(Preference preference) {
        SupportActions.backupSettings(activity);
        // Returning true tells the preference framework that the click was handled.
        return true;
    }

    public boolean onRestoreClicked(Preference preference) {
        SupportActions.restoreSettings(activity);
        return true;
    }
}
