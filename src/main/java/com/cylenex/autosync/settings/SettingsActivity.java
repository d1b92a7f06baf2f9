/*
 * Hosts the settings as fragments in the content view. RootFragment comes first, then each page
 * named by a tapped preference, pushed onto the back stack under that preference's title. A back
 * stack listener keeps the title in step. The up arrow goes through the back dispatcher, so it
 * pops a page like the back key and closes the activity from the root.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.megasync.R;

/**
 * The settings: a root list of pages; a tapped page replaces the list and the back key returns
 * to it.
 */
public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment and back stack itself, and adding the root again would replace the restored
        // page.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RootFragment())
                    .commit();
        }
        // The title follows the page shown: the back stack entries are named after the pages.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        // Called once directly because the listener fires only on later changes; this also sets a
        // restored page's title after recreation.
        updateTitle();
    }

    private void updateTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            setTitle(R.string.label_settings);
        } else {
            // count - 1 is the top entry. After opening one page, count is 1 and index 0 holds
            // that page's title.
            setTitle(fragmentManager.getBackStackEntryAt(count - 1).getName());
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The page class comes from the preference's fragment name and is built through the
        // manager's factory; the preference's extras become its arguments.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(pref.getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(String.valueOf(pref.getTitle()))
                .commit();
        // Returning true tells the preference library that navigation is handled here.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * The root list: the pages, and the app lock's PIN and fingerprint switch.
     */
    public static class RootFragment extends SettingsBaseFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_root, rootKey);
            // Numeric password input for the PIN; it is applied each time the edit dialog binds
            // its text box.
            EditTextPreference pin = findPreference("PREF_APP_LOCK_PIN");
            pin.setOnBindEditTextListener(editText ->
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        }
    }
}
