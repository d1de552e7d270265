/* Stand-in for the Yandex Mobile Ads SDK's Reward: the reward granted by a rewarded ad (only what the provider calls). */
package com.yandex.mobile.ads.rewarded;

public final class Reward {

    Reward() {
    }
}
