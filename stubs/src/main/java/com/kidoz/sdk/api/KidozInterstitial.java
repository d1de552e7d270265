/* Stand-in for the Kidoz SDK's KidozInterstitial: an interstitial or rewarded video (only what the provider calls). */
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;
import standin.Screen;

public class KidozInterstitial {

    public enum AD_TYPE {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private final AD_TYPE type;
    private BaseInterstitial.IOnInterstitialEventListener listener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.type = type;
    }

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(
            BaseInterstitial.IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    /** Fills later on the main looper once the SDK is initialized; fails before that. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (KidozSDK.isInitialised()) {
                loaded = true;
                listener.onReady();
            } else {
                listener.onLoadFailed();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad once. A rewarded video starts when opened and grants its reward on close. */
    public void show() {
        BaseInterstitial.IOnInterstitialEventListener l = listener;
        if (!loaded || l == null) return;
        loaded = false;
        BaseInterstitial.IOnInterstitialRewardedEventListener r = rewardedListener;
        Screen.show(() -> {
            l.onOpened();
            if (r != null) r.onRewardedStarted();
        }, () -> {
        }, () -> {
            if (r != null) r.onRewardReceived();
            l.onClosed();
        });
    }
}
