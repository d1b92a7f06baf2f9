package app.ui;

import android.content.Context;
import android.content.res.Configuration;

import com.cylenex.autosync.app.LanguageManager;

import java.util.Locale;

/**
 * Builds the app context in the user interface language chosen in the settings (LanguageManager;
 * empty follows the system).
 */
public final class AppInitializer {
    public static final AppInitializer INSTANCE = new AppInitializer();

    private AppInitializer() {
    }

    /**
     * The context's configuration, with the chosen language when one is set.
     */
    public final Configuration resolveConfig(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        String language = LanguageManager.getSavedLanguage(context);
        if (language != null && !language.isEmpty()) {
            // "pt-BR" and "pt_BR" both give language "pt" and country "BR".
            String[] parts = language.split("[-_]", -1);
            config.setLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
        }
        return config;
    }

    public final Context wrapContext(Context context, Configuration config) {
        return context.createConfigurationContext(config);
    }
}
