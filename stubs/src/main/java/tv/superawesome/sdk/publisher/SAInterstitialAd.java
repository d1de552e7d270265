/*
 * Stand-in for the SuperAwesome SDK's SAInterstitialAd: static interstitial ads per placement id,
 * reported to one shared listener (only what the provider calls).
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;

public final class SAInterstitialAd {

    private static final Placements ads = new Placements(false);
    private static boolean testMode;

    private SAInterstitialAd() {
    }

    public static void setListener(SAInterface value) {
        ads.listener = value;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    public static void load(int placementId, Context context) {
        ads.load(placementId);
    }

    public static boolean hasAdAvailable(int placementId) {
        return ads.has(placementId);
    }

    public static void play(int placementId, Context context) {
        ads.play(placementId);
    }
}
