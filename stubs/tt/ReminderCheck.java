// Stand-in for the reminders at launch, which the maker's server drives: it does nothing here.
package tt;

import android.app.Activity;

/**
 * Reminders due at a launch of the main screen. Nothing in the app sets a reminder, so none is
 * ever due.
 */
public final class ReminderCheck {
    private ReminderCheck() {
    }

    public static void check(Activity activity) {
    }
}
