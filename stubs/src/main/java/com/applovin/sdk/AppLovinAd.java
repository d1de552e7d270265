/* Stand-in for the AppLovin SDK's AppLovinAd: a loaded ad of a zone (only what the provider calls). */
package com.applovin.sdk;

public class AppLovinAd {

    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
