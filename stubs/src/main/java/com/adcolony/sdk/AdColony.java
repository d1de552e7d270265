/* Stand-in for the AdColony SDK's AdColony: configuration and ad requests (only what the provider calls). */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdColony {

    private static Context context;
    private static AdColonyAppOptions appOptions;
    private static final Set<String> zones = new HashSet<>();
    private static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    /** Configures the SDK with the app id and its zones; false without an activity or app id. */
    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty()) return false;
        context = activity.getApplicationContext();
        appOptions = options;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    /** A zone passed to configure, or null. Every configured zone is valid and rewarded. */
    public static AdColonyZone getZone(String zoneId) {
        return zones.contains(zoneId) ? new AdColonyZone(zoneId) : null;
    }

    /** False before configure; otherwise fills later on the main looper, and an empty zone id fails. */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (context == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty())
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
        });
        return true;
    }

    /** False before configure; otherwise fills later on the main looper, and an empty zone id fails. */
    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (context == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty())
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else
                listener.onRequestFilled(new AdColonyAdView(context, zoneId, listener));
        });
        return true;
    }
}
