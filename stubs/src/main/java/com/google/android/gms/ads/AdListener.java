/* Stand-in for the Google Mobile Ads SDK's AdListener: banner and interstitial callbacks, empty by default (only what the provider calls). */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    /** Raised when the user clicks the ad. */
    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
