package com.cylenex.autosync.sync.remote;

/**
 * The sync was stopped: cancelled by the user, or its conditions (power, network) no longer hold.
 */
public class UserCancelException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserCancelException() {
        super();
    }

    public UserCancelException(String message) {
        super(message);
    }
}
