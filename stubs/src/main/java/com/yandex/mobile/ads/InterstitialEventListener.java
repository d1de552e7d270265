/* Stand-in for the Yandex Mobile Ads SDK's InterstitialEventListener (only what the provider calls). */
package com.yandex.mobile.ads;

public interface InterstitialEventListener {

    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onInterstitialShown();

    void onInterstitialDismissed();

    void onAdLeftApplication();

    void onAdOpened();
}
