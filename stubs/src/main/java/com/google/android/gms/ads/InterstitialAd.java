/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads on the main looper and shows
 * through standin.Screen (only what the provider calls).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import standin.Screen;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /** Does nothing unless an ad is loaded; a shown ad is consumed. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        AdListener listener = adListener;
        Screen.show(listener::onAdOpened, listener::onAdLeftApplication, listener::onAdClosed);
    }
}
