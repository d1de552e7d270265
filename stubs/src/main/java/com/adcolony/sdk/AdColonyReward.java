/* Stand-in for the AdColony SDK's AdColonyReward: the reward of a watched zone (only what the provider calls). */
package com.adcolony.sdk;

public final class AdColonyReward {

    private final String zoneId;
    private final boolean success;

    AdColonyReward(String zoneId, boolean success) {
        this.zoneId = zoneId;
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    public String getZoneID() {
        return zoneId;
    }
}
