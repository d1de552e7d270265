/* Stand-in for the SuperAwesome SDK's SAVersion: the SDK version (only what the provider calls). */
package tv.superawesome.sdk.publisher;

public final class SAVersion {

    private SAVersion() {
    }

    public static String getSDKVersion() {
        return "7.2.0-standin";
    }
}
