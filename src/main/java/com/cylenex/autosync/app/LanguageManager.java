package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.cylenex.megasync.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user interface languages the app has texts for, and the one chosen in the settings
 * (PREF_LANGUAGE: a tag such as "de" or "pt-BR"; empty follows the system language).
 */
public final class LanguageManager {
    private LanguageManager() {
    }

    /**
     * Tags of the languages the app is translated into.
     */
    public static List<String> getLanguages(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.languages));
    }

    /**
     * True when the app has texts in the given system language, so that following the system
     * language can be offered.
     */
    public static boolean hasSystemDefault(Context context, Locale locale) {
        for (String tag : getLanguages(context)) {
            if (toLocale(tag).getLanguage().equals(locale.getLanguage())) {
                return true;
            }
        }
        return false;
    }

    public static String getSavedLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_LANGUAGE", "");
    }

    /**
     * Shows the app in the language of the tag (empty: the system language) from now on: the
     * activity is created again in it.
     */
    public static void setLanguage(Activity activity, String language) {
        Locale locale = language.isEmpty()
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : toLocale(language);
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{activity.getApplicationContext().getResources(), activity.getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        activity.recreate();
    }

    /**
     * "pt-BR" and "pt_BR" both give language "pt" and country "BR".
     */
    private static Locale toLocale(String tag) {
        String[] parts = tag.split("[-_]", -1);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
