package app.ui;

/**
 * EventBus event: an account's details changed (signed in again, new quota ...).
 */
public final class RemoteAccountUpdatedEvent {
    private final RemoteAccount account;

    public RemoteAccountUpdatedEvent(RemoteAccount account) {
        this.account = account;
    }

    public RemoteAccount getAccount() {
        return account;
    }
}
