package com.cylenex.mega;

import com.cylenex.autosync.sync.remote.AuthRemoteException;

/**
 * Being an AuthRemoteException, it reaches any catch block written for that type.
 */
public final class MultiFactorAuthRequiredException extends AuthRemoteException {
    public MultiFactorAuthRequiredException(String message) {
        super(message);
    }
}
