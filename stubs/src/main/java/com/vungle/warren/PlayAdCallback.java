/* Stand-in for the Vungle SDK's PlayAdCallback (only what the provider implements). */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    /** Reports at the close whether the ad was watched to the end and whether it was clicked. */
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
