/* Stand-in for the Kidoz SDK's KidozSDK: initialization and banner creation (only what the provider calls). */
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public final class KidozSDK {

    private static SDKEventListener sdkListener;
    private static boolean initialized;
    private static boolean loggingEnabled;

    private KidozSDK() {
    }

    public static void setSDKListener(SDKEventListener listener) {
        sdkListener = listener;
    }

    /** Reports later on the main looper: success, or an error when the app id or token is empty. */
    public static void initialize(Activity activity, String appId, String token) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SDKEventListener listener = sdkListener;
            if (appId == null || appId.isEmpty() || token == null || token.isEmpty()) {
                if (listener != null) listener.onInitError("Empty app id or token");
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitSuccess();
        });
    }

    /** Whether initialize has succeeded; ads load only after that. */
    public static boolean isInitialised() {
        return initialized;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
