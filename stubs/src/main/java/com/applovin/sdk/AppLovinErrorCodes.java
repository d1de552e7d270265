/* Stand-in for the AppLovin SDK's AppLovinErrorCodes: load failure codes (only what the provider reads). */
package com.applovin.sdk;

public final class AppLovinErrorCodes {

    public static final int FETCH_AD_TIMEOUT = -1;
    public static final int INVALID_URL = -2;
    public static final int INVALID_ZONE = -3;
    public static final int NO_NETWORK = -4;
    public static final int SDK_DISABLED = -5;

    private AppLovinErrorCodes() {
    }
}
