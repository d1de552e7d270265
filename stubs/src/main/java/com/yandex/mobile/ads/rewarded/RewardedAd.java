/* Stand-in for the Yandex Mobile Ads SDK's RewardedAd (only what the provider calls). */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import standin.Screen;

public class RewardedAd {

    private String blockId = "";
    private RewardedAdEventListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /** Fills later on the main looper; an empty block id fails. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (blockId == null || blockId.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError(2, "Empty block id"));
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        RewardedAdEventListener l = listener;
        if (!loaded || l == null) return;
        loaded = false;
        // Each close grants a Reward here, even one right after showing, whereas the real SDK
        // grants it only once the ad's reward condition is met.
        Screen.show(l::onAdShown, l::onAdLeftApplication, () -> {
            l.onRewarded(new Reward());
            l.onAdDismissed();
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
