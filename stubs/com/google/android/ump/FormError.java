// Stand-in for the User Messaging Platform's FormError (com.google.android.ump): the error a
// consent request or form reports.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    private FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    static FormError unavailable() {
        return new FormError(2, "The consent service is not available");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
