/* Stand-in for the Vungle SDK's Vungle: init, consent, loading and playing ads (only what the
 * provider calls). */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

import standin.Screen;

public final class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static Consent consent;
    private static String consentMessageVersion;

    private Vungle() {
    }

    /** Succeeds, calling back later on the main looper. */
    public static void init(String appId, Context context, InitCallback callback) {
        main.post(callback::onSuccess);
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }

    /** Loads later on the main looper: an empty placement id fails, any other fills. */
    public static void loadAd(String placementId, LoadAdCallback callback) {
        main.post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                callback.onError(placementId, new VungleException(1, "Empty placement id"));
            } else {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * Shows the loaded ad, which is then consumed. There is no click callback: a click is reported
     * by onAdEnd when the ad is closed, and a closed ad counts as watched to the end.
     * [config] is the ad's play settings; the provider passes null.
     */
    public static void playAd(String placementId, Object config, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            main.post(() -> callback.onError(placementId,
                    new VungleException(2, "No ad loaded for placement " + placementId)));
            return;
        }
        boolean[] clicked = {false};
        Screen.show(
                () -> callback.onAdStart(placementId),
                () -> clicked[0] = true,
                () -> callback.onAdEnd(placementId, true, clicked[0]));
    }
}
