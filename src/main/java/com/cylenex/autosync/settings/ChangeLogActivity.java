/*
 * Shows the bundled changelog as HTML with clickable links and offers three buttons, each of which
 * closes the screen: one to cancel, one to rate the app and one to open the upgrade screen. Each
 * time the screen resumes, the upgrade button is hidden if the license is paid.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.LicenseManager;
import com.cylenex.autosync.util.Utils;
import com.cylenex.megasync.R;

public class ChangeLogActivity extends BaseActivity {

    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        Utils.INSTANCE.rateApp(this);
        finish();
    }

    public void doUpgrade(View view) {
        AppDialogs.instance.openUpgradeScreen(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_whats_new);
        setContentView(R.layout.changelog);

        // The raw resource is read as a single HTML string and then rendered into styled text for
        // the text view.
        String html = BaseActivity.readRawResource(this, R.raw.changelog);

        TextView textView = findViewById(R.id.textbox);
        textView.setText(Html.fromHtml(html));
        // Without LinkMovementMethod, links in the rendered HTML would display but would not
        // respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, not only at creation, so the button follows the license
        // state each time the screen returns to the front. The null check allows a layout that has
        // no such button.
        if (LicenseManager.getInstance().isPaid()) {
            Button button = findViewById(R.id.upgradeButton);
            if (button != null) button.setVisibility(View.GONE);
        }
    }
}
