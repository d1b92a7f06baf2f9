package app.ui;

/**
 * EventBus event: an account was signed out.
 */
public final class AccountLogoutEvent {
    private final RemoteAccount account;

    public AccountLogoutEvent(RemoteAccount account) {
        this.account = account;
    }

    public RemoteAccount getAccount() {
        return account;
    }
}
