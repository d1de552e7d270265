/* Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds: initialization (only what
 * the provider calls). */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /** Succeeds, calling the listener later on the main looper. */
        public void initialize() {
            InitListener target = listener;
            if (target == null) return;
            new Handler(Looper.getMainLooper()).post(
                    () -> target.onInitialized(new InitResult(true, "Initialized")));
        }
    }

    private AudienceNetworkAds() {
    }

    /** The app never runs in a separate ads process here. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
