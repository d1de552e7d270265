/* Stand-in for the Facebook Audience Network SDK's RewardedVideoAdListener (only what the provider
 * implements). */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
