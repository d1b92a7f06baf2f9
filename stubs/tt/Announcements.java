// Stand-in for the news announcements, which the maker's server drives: it does nothing here.
package tt;

import android.app.Activity;

/**
 * News about the app from the maker's news feed, shown once each. The feed cannot be reached
 * from here, so no announcement is ever pending.
 */
public final class Announcements {
    private Announcements() {
    }

    public static void refresh(Activity activity) {
    }

    /**
     * Returns true when an announcement was shown.
     */
    public static boolean showIfPending(Activity activity) {
        return false;
    }
}
