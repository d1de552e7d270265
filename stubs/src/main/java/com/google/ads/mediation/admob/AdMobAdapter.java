/* Stand-in for the Google Mobile Ads SDK's AdMobAdapter: the class that network extras are keyed by (only what the provider calls). */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
