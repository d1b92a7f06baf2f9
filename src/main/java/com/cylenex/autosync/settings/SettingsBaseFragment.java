package com.cylenex.autosync.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.FragmentInjector;

/**
 * Base of the settings pages. The pages are created by the fragment manager from their class
 * names, so they inject themselves here, in onAttach: their fields (and prefs, the app's default
 * preferences) are set before onCreatePreferences runs.
 */
public abstract class SettingsBaseFragment extends PreferenceFragmentCompat {

    /**
     * Assigned by SettingsBaseFragment__MemberInjector.
     */
    protected SharedPreferences prefs;

    @Override
    public void onAttach(@NonNull Context context) {
        FragmentInjector.inject(this);
        super.onAttach(context);
    }

    public SharedPreferences sharedPrefs() {
        return prefs;
    }
}
