// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads): why an ad could not be
// loaded or shown.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(int code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
