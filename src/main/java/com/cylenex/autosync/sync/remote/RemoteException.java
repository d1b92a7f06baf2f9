package com.cylenex.autosync.sync.remote;

/**
 * A failure while talking to the cloud storage service. Subclasses tell an authentication failure
 * and a failure that affects only one file apart.
 */
public class RemoteException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteException(Throwable e) {
        super(e);
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
