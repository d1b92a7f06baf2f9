package app.ui;

import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the login screen that the cloud refused a sign-in (AuthenticationErrorEvent), with the
 * cloud's own message.
 */
public final class AuthHelper {
    private AuthHelper() {
    }

    /**
     * EventBus event: a sign-in was refused; the message is the one the screen shows.
     */
    public static final class AuthenticationErrorEvent {
        private final String message;

        public AuthenticationErrorEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Posts the failure of a sign-in; an exception without a message gets the generic one. */
    public static void postAuthenticationError(Exception e) {
        String message = e.getMessage();
        if (message == null || message.isEmpty()) {
            message = AppContextHolder.INSTANCE.getAppContext().getString(R.string.login_failed);
        }
        EventBus.getDefault().post(new AuthenticationErrorEvent(message));
    }
}
