/* Stand-in for the AppLovin SDK's AppLovinAdClickListener (only what the provider calls). */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
