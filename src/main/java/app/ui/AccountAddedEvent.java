package app.ui;

/**
 * EventBus event: a new account was connected.
 */
public final class AccountAddedEvent {
    private final RemoteAccount account;

    public AccountAddedEvent(RemoteAccount account) {
        this.account = account;
    }

    public RemoteAccount getAccount() {
        return account;
    }
}
