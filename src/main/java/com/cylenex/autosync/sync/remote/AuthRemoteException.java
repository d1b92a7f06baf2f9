/*
 * Declares a RemoteException subtype whose three constructors hand a cause, a message, or both
 * straight to the superclass; it adds no state beyond an empty Companion holder with a private
 * constructor.
 */
package com.cylenex.autosync.sync.remote;


/**
 * Remote exception related to authentication.
 */
@SuppressWarnings("unused")
public class AuthRemoteException extends RemoteException {
    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion();

    public AuthRemoteException(Throwable e) {
        super(e);
    }

    public AuthRemoteException(String message) {
        super(message);
    }

    public AuthRemoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public static final class Companion {
        private Companion() {}
    }
}
