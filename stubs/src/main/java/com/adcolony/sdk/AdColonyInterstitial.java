/* Stand-in for the AdColony SDK's AdColonyInterstitial: a filled fullscreen ad of a zone (only what the provider calls). */
package com.adcolony.sdk;

import standin.Screen;

public class AdColonyInterstitial {

    private final String zoneId;
    private AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    /**
     * Shows the ad once. A click opens the landing page, so the app is left; on close the SDK-wide
     * reward listener gets a successful reward for the zone, then the ad is closed.
     */
    public void show() {
        AdColonyInterstitialListener l = listener;
        if (l == null) return;
        listener = null;
        Screen.show(() -> l.onOpened(this), () -> {
            l.onClicked(this);
            l.onLeftApplication(this);
        }, () -> {
            AdColonyRewardListener rewards = AdColony.getRewardListener();
            if (rewards != null) rewards.onReward(new AdColonyReward(zoneId, true));
            l.onClosed(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
