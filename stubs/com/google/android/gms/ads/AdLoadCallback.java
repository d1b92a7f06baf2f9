// Stand-in for Google Mobile Ads' AdLoadCallback (com.google.android.gms.ads): the result of an ad
// load. The ads SDK is not available here; only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
