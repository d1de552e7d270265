/* Stand-in for the AppLovin SDK's ad service: loads a zone's ad on the main looper (only what the provider calls). */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {

    AppLovinAdService() {
    }

    /** A non-empty zone loads an ad; an empty one fails with INVALID_ZONE. */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty()) listener.failedToReceiveAd(AppLovinErrorCodes.INVALID_ZONE);
            else listener.adReceived(new AppLovinAd(zoneId));
        });
    }
}
