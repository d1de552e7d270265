/* Stand-in for the Vungle SDK's LoadAdCallback (only what the provider implements). */
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
