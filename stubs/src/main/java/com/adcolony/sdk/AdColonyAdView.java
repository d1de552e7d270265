/* Stand-in for the AdColony SDK's AdColonyAdView: a filled banner view of a zone (only what the provider calls). */
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    private final String zoneId;
    private AdColonyAdViewListener listener;

    AdColonyAdView(Context context, String zoneId, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        this.listener = listener;
        setBackgroundColor(Color.rgb(0, 150, 136));
        // A click opens the landing page, so the app is left.
        setOnClickListener(v -> {
            AdColonyAdViewListener l = this.listener;
            if (l == null) return;
            l.onClicked(this);
            l.onLeftApplication(this);
        });
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
        listener = null;
    }
}
