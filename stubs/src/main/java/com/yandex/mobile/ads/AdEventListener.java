/* Stand-in for the Yandex Mobile Ads SDK's AdEventListener: banner callbacks (only what the provider calls). */
package com.yandex.mobile.ads;

public interface AdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();
}
