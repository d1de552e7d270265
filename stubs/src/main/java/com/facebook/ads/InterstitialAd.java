/* Stand-in for the Facebook Audience Network SDK's InterstitialAd (only what the provider calls). */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void opened(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
    }

    @Override
    void closed(InterstitialAdListener listener) {
        listener.onInterstitialDismissed(this);
    }
}
