/*
 * Stand-in for the StartApp SDK's StartAppAd: a fullscreen (interstitial or rewarded video) ad
 * (only what the provider calls).
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

import standin.Screen;

public class StartAppAd extends Ad {

    public enum AdMode {
        AUTOMATIC,
        REWARDED_VIDEO
    }

    private static boolean splashEnabled = true;
    private static boolean autoInterstitialEnabled = true;

    private VideoListener videoListener;
    private AdMode mode;
    private AdPreferences preferences;
    private boolean loaded;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        splashEnabled = false;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialEnabled = false;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** Fills when StartAppSDK.init got a non-empty app id, otherwise fails with an error message. */
    public void loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        this.mode = mode;
        this.preferences = preferences;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StartAppSDK.getAppId().isEmpty()) {
                loaded = false;
                errorMessage = "App id is empty";
                listener.onFailedToReceiveAd(this);
            } else {
                loaded = true;
                errorMessage = null;
                listener.onReceiveAd(this);
            }
        });
    }

    /**
     * Shows the loaded ad and consumes it. Closing a rewarded video calls onVideoCompleted, then
     * adHidden. With no ad loaded, adNotDisplayed is called.
     */
    public void showAd(String tag, AdDisplayListener listener) {
        if (!loaded) {
            errorMessage = "Ad is not loaded";
            new Handler(Looper.getMainLooper()).post(() -> listener.adNotDisplayed(this));
            return;
        }
        loaded = false;
        Screen.show(
                () -> listener.adDisplayed(this),
                () -> listener.adClicked(this),
                () -> {
                    if (mode == AdMode.REWARDED_VIDEO && videoListener != null)
                        videoListener.onVideoCompleted();
                    listener.adHidden(this);
                });
    }
}
