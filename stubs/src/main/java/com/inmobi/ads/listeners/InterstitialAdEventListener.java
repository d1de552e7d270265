/* Stand-in for the InMobi SDK's InterstitialAdEventListener (only the callbacks the provider overrides). */
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

/**
 * Holds only six callbacks, fewer than InMobi's class, which also has onAdWillDisplay and
 * onAdDisplayFailed.
 */
public abstract class InterstitialAdEventListener {

    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
    }

    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
    }

    public void onAdClicked(InMobiInterstitial interstitial, Map<Object, Object> params) {
    }

    public void onAdDisplayed(InMobiInterstitial interstitial) {
    }

    public void onAdDismissed(InMobiInterstitial interstitial) {
    }

    public void onRewardsUnlocked(InMobiInterstitial interstitial, Map<Object, Object> params) {
    }
}
