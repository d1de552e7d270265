/* Stand-in for the Google Mobile Ads SDK's RewardItem: the reward passed to onUserEarnedReward (only what the provider calls). */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {

    RewardItem() {
    }
}
