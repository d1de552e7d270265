/*
 * Stand-in for the SuperAwesome SDK's SABannerAd: a banner view that loads an ad for a placement
 * id and reports to its own listener (only what the provider calls).
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class SABannerAd extends FrameLayout {

    private SAInterface listener;
    private boolean testMode;
    private boolean colorTransparent;
    private int placementId;
    private boolean available;

    public SABannerAd(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 140, 0));
        setOnClickListener(v -> send(SAEvent.adClicked));
    }

    public void setListener(SAInterface value) {
        listener = value;
    }

    public void setTestMode(boolean value) {
        testMode = value;
    }

    public void setColorTransparent() {
        colorTransparent = true;
    }

    /** Loads an ad for the placement: a placement id of 0 or less fails with adFailedToLoad. */
    public void load(int placementId) {
        this.placementId = placementId;
        new Handler(Looper.getMainLooper()).post(() -> {
            available = placementId > 0;
            send(available ? SAEvent.adLoaded : SAEvent.adFailedToLoad);
        });
    }

    /** True from a successful load until close: the banner keeps showing its ad. */
    public boolean hasAdAvailable() {
        return available;
    }

    /** Plays the loaded ad in this view; the view already shows it, so nothing changes. */
    public void play(Context context) {
    }

    public void close() {
        available = false;
        listener = null;
    }

    private void send(SAEvent event) {
        SAInterface current = listener;
        if (current != null) current.onEvent(placementId, event);
    }
}
