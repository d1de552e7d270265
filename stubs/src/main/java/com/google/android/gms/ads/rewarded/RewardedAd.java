/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAd: loads on the main looper and shows through
 * standin.Screen; closing earns the reward, then closes (only what the provider calls).
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import standin.Screen;

public final class RewardedAd {

    /** Code passed to onRewardedAdFailedToShow when no ad is loaded. */
    private static final int ERROR_CODE_NOT_READY = 1;

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    /** A shown ad is consumed; without a loaded ad the show fails on the main looper. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY));
            return;
        }
        loaded = false;
        // This callback has no click event: a click on the screen does nothing here.
        Screen.show(callback::onRewardedAdOpened, () -> {
        }, () -> {
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        });
    }
}
