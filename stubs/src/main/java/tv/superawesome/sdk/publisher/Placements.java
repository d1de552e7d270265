/*
 * Stand-in for the SuperAwesome SDK: the placements of one fullscreen ad kind, SAInterstitialAd
 * or SAVideoAd, reported to that kind's one shared listener.
 */
package tv.superawesome.sdk.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import standin.Screen;

final class Placements {

    private final Set<Integer> loaded = new HashSet<>();
    private final boolean video;
    SAInterface listener;

    /** A [video] ad sends adEnded before adClosed. */
    Placements(boolean video) {
        this.video = video;
    }

    /** Loads an ad for the placement: a placement id of 0 or less fails with adFailedToLoad. */
    void load(int placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId > 0) {
                loaded.add(placementId);
                send(placementId, SAEvent.adLoaded);
            } else {
                send(placementId, SAEvent.adFailedToLoad);
            }
        });
    }

    boolean has(int placementId) {
        return loaded.contains(placementId);
    }

    /** Shows the loaded ad of the placement and consumes it; with none loaded sends adFailedToShow. */
    void play(int placementId) {
        if (!loaded.remove(placementId)) {
            new Handler(Looper.getMainLooper()).post(() -> send(placementId, SAEvent.adFailedToShow));
            return;
        }
        Screen.show(
                () -> send(placementId, SAEvent.adShown),
                () -> send(placementId, SAEvent.adClicked),
                () -> {
                    if (video) send(placementId, SAEvent.adEnded);
                    send(placementId, SAEvent.adClosed);
                });
    }

    private void send(int placementId, SAEvent event) {
        SAInterface current = listener;
        if (current != null) current.onEvent(placementId, event);
    }
}
