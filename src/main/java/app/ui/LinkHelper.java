/*
 * Parses the HTML, swaps each link for a clickable span over the same text that runs the given
 * action, and sets up the view so the spans receive taps.
 */
package app.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * Shows HTML text whose links run an action of the screen instead of opening an address.
 */
public final class LinkHelper {
    public static final LinkHelper instance = new LinkHelper();

    private LinkHelper() {
    }

    public void setClickableText(TextView view, String html, Runnable action) {
        SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            // The link's address is dropped, so every link in the text runs the same action.
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    action.run();
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        // Without LinkMovementMethod a TextView does not pass taps on to clickable spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
