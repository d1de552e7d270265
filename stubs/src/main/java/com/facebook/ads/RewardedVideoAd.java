/* Stand-in for the Facebook Audience Network SDK's RewardedVideoAd (only what the provider calls). */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullscreenAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void opened(RewardedVideoAdListener listener) {
        listener.onLoggingImpression(this);
    }

    /** The video was watched to its end. */
    @Override
    void closed(RewardedVideoAdListener listener) {
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
