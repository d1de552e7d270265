/*
 * Stand-in for the SuperAwesome SDK's SAInterstitialAd: static interstitial ads per placement id,
 * reported to one shared listener (only what the provider calls).
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import standin.Screen;

public final class SAInterstitialAd {

    private static final Set<Integer> loaded = new HashSet<>();
    private static SAInterface listener;
    private static boolean testMode;

    private SAInterstitialAd() {
    }

    public static void setListener(SAInterface value) {
        listener = value;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    /** Loads an ad for the placement: a placement id of 0 or less fails with adFailedToLoad. */
    public static void load(int placementId, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId > 0) {
                loaded.add(placementId);
                send(placementId, SAEvent.adLoaded);
            } else {
                send(placementId, SAEvent.adFailedToLoad);
            }
        });
    }

    public static boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    /** Shows the loaded ad of the placement and consumes it; with none loaded sends adFailedToShow. */
    public static void play(int placementId, Context context) {
        if (!loaded.remove(placementId)) {
            new Handler(Looper.getMainLooper()).post(() -> send(placementId, SAEvent.adFailedToShow));
            return;
        }
        Screen.show(
                () -> send(placementId, SAEvent.adShown),
                () -> send(placementId, SAEvent.adClicked),
                () -> send(placementId, SAEvent.adClosed));
    }

    private static void send(int placementId, SAEvent event) {
        SAInterface current = listener;
        if (current != null) current.onEvent(placementId, event);
    }
}
