// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads), with
// the callbacks the app overrides. No full-screen ad is ever shown here, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
