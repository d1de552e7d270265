/* Stand-in for the AppLovin SDK's AppLovinAdSize (only what the provider calls). */
package com.applovin.sdk;

public final class AppLovinAdSize {

    public static final AppLovinAdSize BANNER = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
