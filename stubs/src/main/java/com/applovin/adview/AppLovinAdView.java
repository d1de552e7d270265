/*
 * Stand-in for the AppLovin SDK's AppLovinAdView: a solid coloured banner view, loaded on the main
 * looper, whose click raises the click listener (only what the provider calls).
 */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {

    private final String zoneId;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdLoadListener loadListener;
    private boolean autoDestroy = true;
    private boolean paused;
    private AppLovinAd ad;

    /**
     * Ignores sdk and size, unlike AppLovin, whose view takes its dimensions from the given
     * AppLovinAdSize.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.zoneId = zoneId;
        setBackgroundColor(Color.rgb(0, 153, 136));
        setOnClickListener(v -> {
            if (clickListener != null) clickListener.adClicked(ad);
        });
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Stored but never read in this stub; AppLovin uses it to destroy the view along with its
     * activity.
     */
    public void setAutoDestroy(boolean autoDestroy) {
        this.autoDestroy = autoDestroy;
    }

    /** A non-empty zone loads an ad; an empty one fails with INVALID_ZONE. */
    public void loadNextAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppLovinAdLoadListener listener = loadListener;
            if (zoneId == null || zoneId.isEmpty()) {
                if (listener != null) listener.failedToReceiveAd(AppLovinErrorCodes.INVALID_ZONE);
                return;
            }
            ad = new AppLovinAd(zoneId);
            if (listener != null) listener.adReceived(ad);
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        clickListener = null;
        loadListener = null;
    }
}
