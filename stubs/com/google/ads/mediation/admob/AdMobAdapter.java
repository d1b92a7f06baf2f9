// Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter):
// the app names it only as the key of its network extras. No ad network is reached here.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
