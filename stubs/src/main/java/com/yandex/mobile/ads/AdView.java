/* Stand-in for the Yandex Mobile Ads SDK's AdView: a banner view (only what the provider calls). */
package com.yandex.mobile.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String blockId = "";
    private AdSize adSize;
    private boolean autoRefresh;
    private AdEventListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 204, 0));
        // A click opens the landing page, so the app is left.
        setOnClickListener(v -> {
            if (listener != null) listener.onAdLeftApplication();
        });
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setAutoRefreshEnabled(boolean enabled) {
        autoRefresh = enabled;
    }

    /** Fills later on the main looper; an empty block id fails. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (blockId == null || blockId.isEmpty())
                listener.onAdFailedToLoad(new AdRequestError(2, "Empty block id"));
            else
                listener.onAdLoaded();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
