/*
 * A NonFatalRemoteException whose no-argument form fills in a localized message taken from the
 * application's string resources.
 */
package com.cylenex.autosync.sync.remote;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.ui.AppContextHolder;
import com.cylenex.megasync.R;

/**
 * Exception that can occur when the application encounters a Google Docs file
 * that is skipped.
 */
@SuppressWarnings("unused")
public final class SkipGoogleDocsRemoteException extends NonFatalRemoteException {
    public SkipGoogleDocsRemoteException() {
        // Mask 1 means the null message argument is ignored and the resource string is used
        // instead.
        this(null, 1, null);
    }

    public SkipGoogleDocsRemoteException(String message, int defaultsMask, DefaultConstructorMarker marker) {
        // Only bit 1 of the mask is tested: mask 1 picks the resource string, while mask 0 keeps
        // the given message, even if it is null.
        this((defaultsMask & 1) != 0
                ? AppContextHolder.INSTANCE.getAppContext().getString(R.string.message_skip_google_docs)
                : message);
    }

    public SkipGoogleDocsRemoteException(String message) {
        super(message);
    }
}
