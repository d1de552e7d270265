/* Stand-in for the Yandex Mobile Ads SDK's RewardedAdEventListener (only what the provider calls). */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.AdRequestError;

public interface RewardedAdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdShown();

    void onRewarded(Reward reward);

    void onAdDismissed();

    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();
}
