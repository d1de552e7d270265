/* Stand-in for the Facebook Audience Network SDK's AdSettings: debug switches (only what the
 * provider calls). */
package com.facebook.ads;

import android.content.Context;

public final class AdSettings {

    private static boolean debugBuild;

    private AdSettings() {
    }

    public static void setDebugBuild(boolean value) {
        debugBuild = value;
    }

    /** The stand-in has no debugger to turn on. */
    public static void turnOnSDKDebugger(Context context) {
    }
}
