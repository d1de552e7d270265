/*
 * Stand-in for the SuperAwesome SDK's SAVideoAd: video ads per placement id, reported to one
 * shared listener; closing a video sends adEnded, then adClosed (only what the provider calls).
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;

public final class SAVideoAd {

    private static final Placements ads = new Placements(true);
    private static boolean testMode;
    private static boolean closeButton;

    private SAVideoAd() {
    }

    public static void setListener(SAInterface value) {
        ads.listener = value;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    public static void enableCloseButton() {
        closeButton = true;
    }

    public static void disableCloseButton() {
        closeButton = false;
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
