/*
 * Settings screen for a plug-in host app. It shows a spinner of actions, preselects the action
 * stored in the incoming bundle, and on back or Up returns the chosen position in a result bundle
 * along with a text blurb. The action key is the same one the fire receiver reads, so the spinner
 * position serves as the action number.
 */
package com.cylenex.syncapp.locale;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;

import com.cylenex.autosync.app.BaseActivity;

import com.cylenex.megasync.R;

public final class EditActivity extends BaseActivity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Back is intercepted so that leaving with the back button saves the selection instead of
        // discarding it.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                buildResultAndFinish();
            }
        });
        setContentView(R.layout.edit_activity);
        String breadCrumb = getIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadCrumb != null) {
            // A breadcrumb "Tasks" gives the title "Tasks > " followed by the app name.
            String title = String.format("%s%s%s", breadCrumb, " > ", getString(R.string.app_name));
            setTitle(title);
        }
        Spinner spinner = findViewById(R.id.action_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tasker_actions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // This runs only on a fresh start, so a recreated activity keeps the spinner's own
        // restored selection rather than the stored one.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (bundle != null) {
                int action = bundle.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);
                // A missing or out-of-range stored value, including the -1 default, leaves the
                // first item selected.
                if (action >= 0 && action < adapter.getCount()) {
                    spinner.setSelection(action);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        buildResultAndFinish();
        return true;
    }

    private final void buildResultAndFinish() {
        Spinner actionSpinner = findViewById(R.id.action_spinner);
        int action = actionSpinner.getSelectedItemPosition();
        Bundle bundle = new Bundle();
        bundle.putInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", action);
        Intent result = new Intent();
        result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        String[] taskerActions = getResources().getStringArray(R.array.tasker_actions);
        // With no selection the position is -1, the adapter view's invalid position, and the blurb
        // is left empty.
        String blurb = 0 <= action && action < taskerActions.length ? taskerActions[action] : "";
        result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        // The host needs RESULT_OK to accept the bundle.
        setResult(RESULT_OK, result);
        finish();
    }
}
