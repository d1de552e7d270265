/* Stand-in for the AppLovin SDK's AppLovinAdLoadListener (only what the provider calls). */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
