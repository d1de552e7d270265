/* Stand-in for the StartApp SDK's BannerStandard: a banner view (only what the provider calls). */
package com.startapp.android.publish.ads.banner.bannerstandard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.common.model.AdPreferences;

public class BannerStandard extends FrameLayout {

    private final boolean loadAtStart;
    private final AdPreferences preferences;
    private BannerListener listener;
    private String errorMessage;

    public BannerStandard(Context context, boolean loadAtStart, AdPreferences preferences) {
        super(context);
        this.loadAtStart = loadAtStart;
        this.preferences = preferences;
        setBackgroundColor(Color.rgb(0, 150, 136));
        setOnClickListener(v -> {
            if (listener != null) listener.onClick(this);
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    /** Fills when StartAppSDK.init got a non-empty app id, otherwise fails with an error message. */
    public void loadAd(int width, int height) {
        // Width, height and the preferences are not used and no request is made; the outcome is
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerListener current = listener;
            if (StartAppSDK.getAppId().isEmpty()) {
                errorMessage = "App id is empty";
                if (current != null) current.onFailedToReceiveAd(this);
            } else {
                errorMessage = null;
                if (current != null) current.onReceiveAd(this);
            }
        });
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
