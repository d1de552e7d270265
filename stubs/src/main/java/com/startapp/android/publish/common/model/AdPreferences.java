/* Stand-in for the StartApp SDK's AdPreferences: request options (only what the provider calls). */
package com.startapp.android.publish.common.model;

public class AdPreferences {

    private boolean testMode;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
