/*
 * Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: preloads a zone's ad on the
 * main looper and shows it through standin.Screen; closing ends the video fully watched, then
 * hides (only what the provider calls).
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import standin.Screen;

public final class AppLovinIncentivizedInterstitial {

    private final String zoneId;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    /** A non-empty zone loads an ad; an empty one fails with INVALID_ZONE. */
    public void preload(AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty()) {
                if (listener != null) listener.failedToReceiveAd(AppLovinErrorCodes.INVALID_ZONE);
                return;
            }
            ad = new AppLovinAd(zoneId);
            if (listener != null) listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * Shows the loaded ad and consumes it; does nothing without one. The reward listener is not
     * used (the provider passes null).
     */
    public void show(Context context, Object rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        if (shown == null) return;
        ad = null;
        Screen.show(() -> {
            if (displayListener != null) displayListener.adDisplayed(shown);
            if (playbackListener != null) playbackListener.videoPlaybackBegan(shown);
        }, () -> {
            if (clickListener != null) clickListener.adClicked(shown);
        }, () -> {
            if (playbackListener != null) playbackListener.videoPlaybackEnded(shown, 100.0, true);
            if (displayListener != null) displayListener.adHidden(shown);
        });
    }
}
