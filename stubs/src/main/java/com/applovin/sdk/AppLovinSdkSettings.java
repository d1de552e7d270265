/* Stand-in for the AppLovin SDK's AppLovinSdkSettings: keeps the values the provider sets (only what the provider calls). */
package com.applovin.sdk;

public final class AppLovinSdkSettings {

    private boolean muted;
    private boolean verboseLogging;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }
}
