/*
 * Edits the exclude patterns preference in a screen built in code: a hint above a multi-line text
 * field in a padded vertical layout. The field is filled from the app preferences on a fresh start
 * and written back on every pause, so leaving or backgrounding the screen stores the current text.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.megasync.R;

import app.ui.AppContextHolder;

/**
 * Edits the global exclude patterns (PREF_EXCLUDE_PATTERNS, one a line). The text is saved when
 * the screen is left.
 */
public class ExcludePatternsActivity extends BaseActivity {
    private EditText patternsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_exclude_patterns);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Converts 16 dp to pixels. A density of 2.0 gives 32 px, and 1.5 gives 24; the int cast
        // drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView hint = new TextView(this);
        hint.setText(R.string.exclude_patterns_hint);
        layout.addView(hint);
        patternsText = new EditText(this);
        // The multi-line flag lets Enter start a new line, so each pattern can sit on its own
        // line. No suggestions keeps the keyboard from altering patterns.
        patternsText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        patternsText.setGravity(Gravity.TOP | Gravity.START);
        patternsText.setMinLines(5);
        if (savedInstanceState == null) {
            patternsText.setText(AppContextHolder.INSTANCE.getPreferences().getString("PREF_EXCLUDE_PATTERNS", ""));
        }
        layout.addView(patternsText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The whole text is stored as one string, with line breaks as typed. apply writes in the
        // background, so the pause is not held up.
        AppContextHolder.INSTANCE.getPreferences().edit()
                .putString("PREF_EXCLUDE_PATTERNS", patternsText.getText().toString())
                .apply();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the screen; the text is saved by onPause on the way out.
        finish();
        return true;
    }
}
