/*
 * Builds the user-interface settings screen. It fills the language list from the available
 * languages, with an optional system-default entry first, and removes three notification entries
 * on Android 8.0 and later. It sets summaries for the language, theme and sync-log age entries and
 * opens TranslationActivity from the translate entry. While resumed, it listens to the inherited
 * prefs. On a theme change it reapplies the theme, on a language change it applies the saved
 * language and then the theme, and after any change it refreshes the max-age summary.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.cylenex.autosync.app.LanguageManager;
import com.cylenex.autosync.app.SyncApp;
import com.cylenex.megasync.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class SettingsUserInterfaceFragment extends SettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    Context context;

    @Inject
    Activity activity;

    /**
     * Assigned in onCreatePreferences. It must be set before updateMaxAgeSummary runs, and the
     * change listener that also calls it is registered only in onResume, which comes later.
     */
    private ListPreference maxAgePreference;

    /**
     * getEntry gives the label of the current value. If the value matches no entry it returns
     * null, and String.format then prints "null".
     */
    private void updateMaxAgeSummary() {
        String format = getString(R.string.hint_delete_records_older_than);
        String text = String.format(format, maxAgePreference.getEntry());
        maxAgePreference.setSummary(text);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_ui);

        List<String> languages = LanguageManager.getLanguages(context);

        // The extra slot leaves room for the optional system-default entry.
        List<String> languageTags = new ArrayList<>(languages.size() + 1);
        if (LanguageManager.hasSystemDefault(context, Locale.getDefault())) {
            // The empty tag stands for the system default, and the loop below turns it into the
            // matching label.
            languageTags.add("");
        }
        languageTags.addAll(languages);

        List<String> languageNames = new ArrayList<>(languageTags.size());
        for (String languageTag : languageTags) {
            // The -1 limit keeps empty parts. For example, "pt-BR" gives lang "pt" and country
            // "BR", "en" gives country "", and "" gives lang "", which selects the system-default
            // label.
            String[] tagParts = languageTag.split("[-_]", -1);
            String lang = tagParts[0];
            if (lang.equals("")) {
                languageNames.add(getString(R.string.language_system_default));
            } else {
                String country = tagParts.length > 1 ? tagParts[1] : "";
                Locale locale = new Locale(lang, country);
                // The name is given in the language itself, so Locale("de", "") yields "Deutsch".
                String name = locale.getDisplayName(locale);
                if (name.length() > 0) {
                    // Only the first character is uppercased, using the rules of that locale, so
                    // "español" becomes "Español".
                    name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
                }
                languageNames.add(name);
            }
        }

        PreferenceGroup screen = getPreferenceScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // these notification preferences are not offered on Android 8.0 and later
            screen.removePreference(screen.findPreference("PREF_NOTIFY_PROGRESS"));
            screen.removePreference(screen.findPreference("PREF_NOTIFY_ABOUT_CHANGES"));
            screen.removePreference(screen.findPreference("PREF_NOTIFY_ABOUT_SYNC_ERRORS"));
        }

        ListPreference languagePreference = screen.findPreference("PREF_LANGUAGE");
        // Values and labels are built from languageTags in the same order, so they line up index
        // by index.
        languagePreference.setEntryValues(languageTags.toArray(new String[0]));
        languagePreference.setEntries(languageNames.toArray(new String[0]));
        languagePreference.setValue(LanguageManager.getSavedLanguage(context));
        languagePreference.setSummary(String.format(getString(R.string.hint_language), languagePreference.getEntry()));

        ListPreference theme = screen.findPreference("PREF_UI_THEME");
        theme.setSummary(String.format(getString(R.string.hint_ui_theme), theme.getEntry()));

        // Kept in a field so that later preference changes can refresh its summary.
        maxAgePreference = screen.findPreference("PREF_SYNC_LOG_MAX_AGE");

        addActivityPreference("PREF_TRANSLATE", TranslationActivity.class);

        updateMaxAgeSummary();
    }

    protected void addActivityPreference(String key, final Class<? extends Activity> activityCls) {
        PreferenceGroup screen = getPreferenceScreen();
        Preference pref = screen.findPreference(key);
        // The lambda passes the clicked preference on and returns openActivity's true, which marks
        // the click as handled.
        pref.setOnPreferenceClickListener(clicked -> openActivity(activityCls, clicked));
    }

    public boolean openActivity(Class activityCls, Preference pref) {
        // The injected activity serves as the Intent's context.
        Intent intent = new Intent(this.activity, activityCls);
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, paired with registration in onResume, so no callbacks
        // arrive while the fragment is paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("PREF_UI_THEME".equals(key)) {
            SyncApp.applyTheme(this.activity);
        }
        if ("PREF_LANGUAGE".equals(key)) {
            // Reads the newly saved language back from preferences and applies it. The theme is
            // reapplied after the language is set.
            LanguageManager.setLanguage(this.activity, LanguageManager.getSavedLanguage(this.activity));
            SyncApp.applyTheme(activity);
        }
        // Runs for every key, including keys unrelated to the sync-log age.
        updateMaxAgeSummary();
    }
}
