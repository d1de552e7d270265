/* Stand-in for the AppLovin SDK's AppLovinAdDisplayListener (only what the provider calls). */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
