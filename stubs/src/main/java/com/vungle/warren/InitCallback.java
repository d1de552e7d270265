/* Stand-in for the Vungle SDK's InitCallback (only what the provider implements). */
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
