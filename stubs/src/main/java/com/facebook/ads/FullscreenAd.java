/*
 * Stand-in for the Facebook Audience Network SDK: what its fullscreen ads, InterstitialAd and
 * RewardedVideoAd, share, and the load configuration of every ad (only what the provider calls).
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import standin.Screen;

public abstract class FullscreenAd<L extends AdListener> implements Ad {

    public static final class LoadConfigBuilder<L extends AdListener> {
        private L listener;

        LoadConfigBuilder() {
        }

        public LoadConfigBuilder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig<L> build() {
            return new LoadConfig<>(listener);
        }
    }

    public static final class LoadConfig<L extends AdListener> {
        final L listener;

        LoadConfig(L listener) {
            this.listener = listener;
        }
    }

    private final String placementId;
    private L listener;
    private boolean loaded;
    private boolean destroyed;

    FullscreenAd(String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder<L> buildLoadAdConfig() {
        return new LoadConfigBuilder<>();
    }

    /** Loads later on the main looper: an empty placement id fails, any other fills. */
    public void loadAd(LoadConfig<L> config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError("Empty placement id"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    /** Shows the loaded ad, which is then consumed; false when none is loaded. */
    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        L target = listener;
        Screen.show(() -> opened(target), () -> target.onAdClicked(this), () -> closed(target));
        return true;
    }

    /** Tells [listener] that the ad is on the screen. */
    abstract void opened(L listener);

    /** Tells [listener] that the user closed the ad. */
    abstract void closed(L listener);

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
