/* Stand-in for the AppLovin SDK's AppLovinPrivacySettings: keeps the flags the provider sets (only what the provider calls). */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {

    private static boolean hasUserConsent;
    private static boolean isAgeRestrictedUser;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        isAgeRestrictedUser = ageRestricted;
    }
}
