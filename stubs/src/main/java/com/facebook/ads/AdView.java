/* Stand-in for the Facebook Audience Network SDK's AdView: the banner view (only what the provider
 * calls). */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(66, 103, 178));
        setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
    }

    public FullscreenAd.LoadConfigBuilder<AdListener> buildLoadAdConfig() {
        return new FullscreenAd.LoadConfigBuilder<>();
    }

    /** Loads later on the main looper: an empty placement id fails, any other fills. */
    public void loadAd(FullscreenAd.LoadConfig<AdListener> config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (placementId == null || placementId.isEmpty())
                listener.onError(this, new AdError("Empty placement id"));
            else
                listener.onAdLoaded(this);
        });
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
