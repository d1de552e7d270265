/* Stand-in for the IronSource SDK's IntegrationHelper (only what the provider calls). */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public final class IntegrationHelper {

    private IntegrationHelper() {
    }

    /** The stand-in has nothing to validate. */
    public static void validateIntegration(Activity activity) {
    }
}
