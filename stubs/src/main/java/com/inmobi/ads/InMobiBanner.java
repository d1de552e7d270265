/*
 * Stand-in for the InMobi SDK's InMobiBanner: a coloured view that fills a non-zero placement on
 * the main looper and reports a click on performClick (only what the provider calls).
 */
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.HashMap;

public class InMobiBanner extends FrameLayout {

    private final long placementId;
    private BannerAdEventListener listener;
    public int refreshInterval;
    public int bannerWidth;
    public int bannerHeight;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(0xE0, 0x60, 0x20));
        setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this, new HashMap<>());
        });
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only: the stub never refreshes, while the real banner reloads its ad on this
     * interval.
     */
    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        bannerWidth = widthDp;
        bannerHeight = heightDp;
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (placementId == 0L)
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Placement id is empty"));
            else
                listener.onAdLoadSucceeded(this);
        });
    }

    /**
     * Empty, like pause below; the real banner resumes and pauses its ad.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}
