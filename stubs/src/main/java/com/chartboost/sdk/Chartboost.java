/*
 * Stand-in for the Chartboost SDK's Chartboost: starts on the main looper, caches a non-empty
 * location on the main looper and shows through standin.Screen, reporting to the delegate set
 * (only what the provider calls).
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

import standin.Screen;

public final class Chartboost {

    public enum CBFramework { CBFrameworkUnity }

    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL }

    private static ChartboostDelegate delegate;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();

    public static String appId;
    public static String appSignature;
    /**
     * Only stored: a shown location leaves the cache and is never fetched again, while Chartboost
     * with auto-caching refetches after a show.
     */
    public static boolean autoCacheAds = true;
    public static boolean requestInterstitialsInFirstSession = true;
    public static CBFramework framework;
    public static String frameworkVersion;
    public static CBPIDataUseConsent dataUseConsent;
    public static CBLogging.Level loggingLevel = CBLogging.Level.NONE;

    private Chartboost() {
    }

    /** Reports didInitialize later on the main looper, to the delegate set by then. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        // Stores the ids unchecked and always reports didInitialize, whereas Chartboost's start
        // can fail on an invalid app id or signature.
        Chartboost.appId = appId;
        Chartboost.appSignature = appSignature;
        post(() -> {
            if (delegate != null) delegate.didInitialize();
        });
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean request) {
        requestInterstitialsInFirstSession = request;
    }

    public static void setFramework(CBFramework framework, String version) {
        Chartboost.framework = framework;
        frameworkVersion = version;
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        dataUseConsent = consent;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    /**
     * A fixed string in this stub, where Chartboost returns its actual SDK version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean hasInterstitial(String location) {
        synchronized (interstitials) {
            return interstitials.contains(location);
        }
    }

    public static void cacheInterstitial(String location) {
        post(() -> {
            ChartboostDelegate d = delegate;
            if (location == null || location.isEmpty()) {
                if (d != null) d.didFailToLoadInterstitial(location, CBError.CBImpressionError.INVALID_LOCATION);
                return;
            }
            synchronized (interstitials) {
                interstitials.add(location);
            }
            if (d != null) d.didCacheInterstitial(location);
        });
    }

    /** Does nothing when the location is not cached. */
    public static void showInterstitial(String location) {
        synchronized (interstitials) {
            if (!interstitials.remove(location)) return;
        }
        Screen.show(
                () -> {
                    if (delegate != null) delegate.didDisplayInterstitial(location);
                },
                () -> {
                    if (delegate != null) delegate.didClickInterstitial(location);
                },
                () -> {
                    if (delegate != null) delegate.didDismissInterstitial(location);
                });
    }

    public static boolean hasRewardedVideo(String location) {
        synchronized (rewardedVideos) {
            return rewardedVideos.contains(location);
        }
    }

    public static void cacheRewardedVideo(String location) {
        post(() -> {
            ChartboostDelegate d = delegate;
            if (location == null || location.isEmpty()) {
                if (d != null) d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.INVALID_LOCATION);
                return;
            }
            synchronized (rewardedVideos) {
                rewardedVideos.add(location);
            }
            if (d != null) d.didCacheRewardedVideo(location);
        });
    }

    /** Does nothing when the location is not cached. */
    public static void showRewardedVideo(String location) {
        synchronized (rewardedVideos) {
            if (!rewardedVideos.remove(location)) return;
        }
        Screen.show(
                () -> {
                    if (delegate != null) delegate.didDisplayRewardedVideo(location);
                },
                () -> {
                    if (delegate != null) delegate.didClickRewardedVideo(location);
                },
                () -> {
                    if (delegate != null) {
                        // Always grants 1 here; Chartboost passes the reward amount configured for
                        // the location.
                        delegate.didCompleteRewardedVideo(location, 1);
                        delegate.didDismissRewardedVideo(location);
                    }
                });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
