/* Stand-in for the Facebook Audience Network SDK's RewardedVideoAd (only what the provider calls). */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.Screen;

public class RewardedVideoAd implements Ad {

    public static final class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        LoadConfigBuilder() {
        }

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static final class LoadConfig {
        private final RewardedVideoAdListener listener;

        LoadConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    /** Loads later on the main looper: an empty placement id fails, any other fills. */
    public void loadAd(LoadConfig config) {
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
        RewardedVideoAdListener target = listener;
        Screen.show(
                () -> { if (target != null) target.onLoggingImpression(this); },
                () -> { if (target != null) target.onAdClicked(this); },
                () -> {
                    if (target == null) return;
                    target.onRewardedVideoCompleted();
                    target.onRewardedVideoClosed();
                });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
