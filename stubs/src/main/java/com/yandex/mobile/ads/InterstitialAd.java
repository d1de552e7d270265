/* Stand-in for the Yandex Mobile Ads SDK's InterstitialAd (only what the provider calls). */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import standin.Screen;

public class InterstitialAd {

    private String blockId = "";
    private InterstitialEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    /** Fills later on the main looper; an empty block id fails. */
    public void loadAd(AdRequest request) {
        // The request is ignored and any non-empty block id fills without a network call, whereas
        // the real SDK fetches an ad from its servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (blockId == null || blockId.isEmpty()) {
                listener.onInterstitialFailedToLoad(new AdRequestError(2, "Empty block id"));
            } else {
                loaded = true;
                listener.onInterstitialLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        InterstitialEventListener l = listener;
        if (!loaded || l == null) return;
        loaded = false;
        Screen.show(l::onInterstitialShown, l::onAdLeftApplication, l::onInterstitialDismissed);
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
