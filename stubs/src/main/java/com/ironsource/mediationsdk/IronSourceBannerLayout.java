/* Stand-in for the IronSource SDK's IronSourceBannerLayout: the banner view (only what the provider
 * calls). */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

/**
 * A plain blue view without ad content; any tap is reported as a banner click.
 */
public class IronSourceBannerLayout extends FrameLayout {

    private BannerListener listener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        setBackgroundColor(Color.rgb(0, 90, 160));
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerAdClicked();
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    void loaded() {
        if (listener != null) listener.onBannerAdLoaded();
    }

    void loadFailed(IronSourceError error) {
        if (listener != null) listener.onBannerAdLoadFailed(error);
    }
}
