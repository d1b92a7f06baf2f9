/*
 * Shows one padded text built from a string resource that lists the app's languages. Each language
 * is named in its own language, and the names are joined by commas.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.LanguageManager;
import com.cylenex.megasync.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tells which languages the app has and how to help translate it.
 */
public class TranslationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_translate);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        List<String> names = new ArrayList<>();
        for (String tag : LanguageManager.getLanguages(this)) {
            // Tags may use underscores, as in pt_BR, while forLanguageTag expects hyphens; pt-BR
            // then displays as português (Brasil).
            Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
            names.add(locale.getDisplayName(locale));
        }
        // 16 dp as whole pixels, the same on all four sides.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getString(R.string.translation_text, TextUtils.join(", ", names)));
        setContentView(text);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this screen.
        finish();
        return true;
    }
}
