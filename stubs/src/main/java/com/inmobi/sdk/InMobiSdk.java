/* Stand-in for the InMobi SDK's InMobiSdk: init and privacy/targeting setters (only what the provider calls). */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {

    public enum LogLevel { NONE, DEBUG }

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    public static String accountId;
    public static JSONObject consent;
    public static boolean muted;
    public static LogLevel logLevel = LogLevel.NONE;
    public static int age;
    public static AgeGroup ageGroup;
    public static Education education;

    private InMobiSdk() {
    }

    /**
     * Only stores its arguments, unlike the real init, which starts the SDK.
     */
    public static void init(Context context, String accountId, JSONObject consent) {
        InMobiSdk.accountId = accountId;
        InMobiSdk.consent = consent;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        InMobiSdk.consent = consent;
    }

    public static void setApplicationMuted(boolean muted) {
        InMobiSdk.muted = muted;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setAge(int age) {
        InMobiSdk.age = age;
    }

    public static void setAgeGroup(AgeGroup group) {
        ageGroup = group;
    }

    public static void setEducation(Education education) {
        InMobiSdk.education = education;
    }

    /**
     * Fixed text here; the real method returns the SDK's version string.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
