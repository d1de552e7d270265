/* Stand-in for the Kidoz SDK's SDKEventListener: initialization callbacks (only what the provider calls). */
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {

    void onInitSuccess();

    void onInitError(String error);
}
