/* Stand-in for the Yandex Mobile Ads SDK's AdRequest: an empty request built by its Builder (only what the provider calls). */
package com.yandex.mobile.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
