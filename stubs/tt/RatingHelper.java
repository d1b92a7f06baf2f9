// Stand-in for the rating prompt, which the maker's server drives: it does nothing here.
package tt;

import android.app.Activity;

/**
 * The prompt to rate the app. When it is offered comes with the app configuration from the
 * maker's server (read again on refresh), which cannot be reached from here: it is never offered.
 */
public final class RatingHelper {
    private static final RatingHelper instance = new RatingHelper();

    private RatingHelper() {
    }

    public static RatingHelper getInstance() {
        return instance;
    }

    public void refresh() {
    }

    public void maybeShowPrompt(Activity activity) {
    }
}
