/*
 * Stand-in for the InMobi SDK's InMobiInterstitial, used for interstitial and rewarded placements:
 * fills a non-zero placement on the main looper and shows through standin.Screen (only what the
 * provider calls).
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;

import standin.Screen;

public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == 0L) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Placement id is empty"));
            } else {
                ready = true;
                listener.onAdLoadSucceeded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) return;
        ready = false;
        Screen.show(
                () -> listener.onAdDisplayed(this),
                () -> listener.onAdClicked(this, new HashMap<>()),
                () -> {
                    // Fired on every dismissal here, while the real SDK unlocks rewards only for
                    // rewarded placements.
                    listener.onRewardsUnlocked(this, new HashMap<>());
                    listener.onAdDismissed(this);
                });
    }
}
