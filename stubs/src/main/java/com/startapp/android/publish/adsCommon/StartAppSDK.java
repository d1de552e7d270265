/* Stand-in for the StartApp SDK's StartAppSDK: initialization and consent (only what the provider calls). */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {

    private static String appId = "";
    private static boolean returnAds;
    private static String consentType;
    private static long consentTimestamp;
    private static boolean consent;

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId == null ? "" : appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean accepted) {
        consentType = type;
        consentTimestamp = timestamp;
        consent = accepted;
    }

    /** The app id given to init; the stand-in's ads fill only when it is non-empty. */
    public static String getAppId() {
        return appId;
    }
}
