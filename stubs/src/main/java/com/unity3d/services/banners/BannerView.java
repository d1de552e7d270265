/*
 * Stand-in for the Unity Ads SDK's BannerView: a coloured view that fills a non-empty placement on
 * the main looper and reports a click on performClick (only what the provider calls).
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    public final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerClick(this);
        });
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Success depends only on a non-empty placement id; size and network play no part, and
        // onBannerLeftApplication is never called.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (placementId == null || placementId.isEmpty())
                listener.onBannerFailedToLoad(this,
                        new BannerErrorInfo("Placement id is empty", BannerErrorCode.NO_FILL));
            else
                listener.onBannerLoaded(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
