/* Stand-in for the IronSource SDK's IronSourceUtils (only what the provider calls). */
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {

    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }
}
