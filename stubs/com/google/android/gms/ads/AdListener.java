// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), with the callbacks the
// app overrides. The ads SDK is not available here, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
