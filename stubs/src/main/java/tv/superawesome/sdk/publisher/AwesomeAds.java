/* Stand-in for the SuperAwesome SDK's AwesomeAds: SDK initialization (only what the provider calls). */
package tv.superawesome.sdk.publisher;

import android.app.Application;

public final class AwesomeAds {

    private static boolean initialized;
    private static boolean loggingEnabled;

    private AwesomeAds() {
    }

    /** Initializes the SDK; it has no callback. */
    public static void init(Application application, boolean loggingEnabled) {
        AwesomeAds.loggingEnabled = loggingEnabled;
        initialized = true;
    }
}
