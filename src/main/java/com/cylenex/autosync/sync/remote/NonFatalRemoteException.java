/*
 * Defines a RemoteException subtype, extended by SkipGoogleDocsRemoteException, whose constructors
 * pass a cause, a message, or both unchanged to the superclass and which adds no state of its own.
 */
package com.cylenex.autosync.sync.remote;


/**
 * Remote exception that is not fatal.
 */
@SuppressWarnings("unused")
public class NonFatalRemoteException extends RemoteException {
    private static final long serialVersionUID = 2L;
    public static final Companion Companion = new Companion();

    public NonFatalRemoteException(Throwable e) {
        super(e);
    }

    public NonFatalRemoteException(String message) {
        super(message);
    }

    public NonFatalRemoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public static final class Companion {
        private Companion() {}
    }
}
