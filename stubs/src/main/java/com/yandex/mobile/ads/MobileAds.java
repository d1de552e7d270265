/* Stand-in for the Yandex Mobile Ads SDK's MobileAds: global settings (only what the provider calls). */
package com.yandex.mobile.ads;

public final class MobileAds {

    private static boolean userConsent;
    private static boolean logging;
    private static boolean debugErrorIndicator;

    private MobileAds() {
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }

    public static void enableDebugErrorIndicator(boolean enabled) {
        debugErrorIndicator = enabled;
    }

    public static String getLibraryVersion() {
        return "stand-in";
    }
}
