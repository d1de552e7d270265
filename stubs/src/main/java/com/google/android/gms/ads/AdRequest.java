/* Stand-in for the Google Mobile Ads SDK's AdRequest: error codes and a builder that keeps network extras (only what the provider calls). */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Class<?> extrasAdapter;
    private final Bundle extras;

    private AdRequest(Builder builder) {
        extrasAdapter = builder.extrasAdapter;
        extras = builder.extras;
    }

    public static final class Builder {
        private Class<?> extrasAdapter;
        private Bundle extras;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extrasAdapter = adapterClass;
            extras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
