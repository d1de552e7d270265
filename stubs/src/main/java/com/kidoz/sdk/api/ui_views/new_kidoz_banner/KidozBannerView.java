/* Stand-in for the Kidoz SDK's KidozBannerView: a banner view, hidden until shown (only what the provider calls). */
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBannerView extends FrameLayout {

    private KidozBannerListener listener;

    public KidozBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(156, 39, 176));
    }

    public void setKidozBannerListener(KidozBannerListener listener) {
        this.listener = listener;
    }

    public void setLayoutWithoutShowing() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Fills later on the main looper once the SDK is initialized; fails with a message before that. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (KidozSDK.isInitialised())
                listener.onBannerReady();
            else
                listener.onBannerError("Kidoz SDK is not initialized");
        });
    }

    public void destroy() {
        listener = null;
    }
}
