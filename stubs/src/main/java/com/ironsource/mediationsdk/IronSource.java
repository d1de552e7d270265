/* Stand-in for the IronSource SDK's IronSource: init, consent, demand-only interstitial and rewarded
 * ads, and banners (only what the provider calls). */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashSet;
import java.util.Set;

import standin.Screen;

public final class IronSource {

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewarded = new HashSet<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static String bannerAppKey = "";
    private static boolean consent;
    private static boolean adaptersDebug;

    private IronSource() {
    }

    /**
     * Empty here, so demand-only loads succeed without it; the real call initializes the SDK for
     * these units.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... units) {
    }

    /** The regular init; the provider uses it for the banner unit only. */
    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        bannerAppKey = appKey == null ? "" : appKey;
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setAdaptersDebug(boolean value) {
        adaptersDebug = value;
    }

    /**
     * Empty here, like onResume; the real SDK tracks the activity's lifecycle through both calls.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    // Interstitial

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        // Any non-empty instance id fills here; the real SDK serves only instances configured for
        // the app.
        main.post(() -> {
            if (interstitialListener == null) return;
            if (instanceId == null || instanceId.isEmpty()) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId,
                        new IronSourceError(1, "Empty instance id"));
            } else {
                readyInterstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (!readyInterstitials.remove(instanceId)) {
            main.post(() -> {
                if (interstitialListener != null)
                    interstitialListener.onInterstitialAdShowFailed(instanceId,
                            new IronSourceError(2, "No ad loaded for instance " + instanceId));
            });
            return;
        }
        Screen.show(
                () -> { if (interstitialListener != null) interstitialListener.onInterstitialAdOpened(instanceId); },
                () -> { if (interstitialListener != null) interstitialListener.onInterstitialAdClicked(instanceId); },
                () -> { if (interstitialListener != null) interstitialListener.onInterstitialAdClosed(instanceId); });
    }

    // Rewarded video

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        main.post(() -> {
            if (rewardedListener == null) return;
            if (instanceId == null || instanceId.isEmpty()) {
                rewardedListener.onRewardedVideoAdLoadFailed(instanceId,
                        new IronSourceError(1, "Empty instance id"));
            } else {
                readyRewarded.add(instanceId);
                rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (!readyRewarded.remove(instanceId)) {
            main.post(() -> {
                if (rewardedListener != null)
                    rewardedListener.onRewardedVideoAdShowFailed(instanceId,
                            new IronSourceError(2, "No ad loaded for instance " + instanceId));
            });
            return;
        }
        Screen.show(
                () -> { if (rewardedListener != null) rewardedListener.onRewardedVideoAdOpened(instanceId); },
                () -> { if (rewardedListener != null) rewardedListener.onRewardedVideoAdClicked(instanceId); },
                () -> {
                    if (rewardedListener == null) return;
                    rewardedListener.onRewardedVideoAdRewarded(instanceId);
                    rewardedListener.onRewardedVideoAdClosed(instanceId);
                });
    }

    // Banner

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /** An empty placement name means the default placement; an empty app key fails the load. */
    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        // The placement name is ignored here; only the app key stored by init decides the result.
        main.post(() -> {
            if (bannerAppKey.isEmpty()) banner.loadFailed(new IronSourceError(1, "Empty app key"));
            else banner.loaded();
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        // Only drops the listener; the real call also destroys the banner layout.
        banner.setBannerListener(null);
    }
}
