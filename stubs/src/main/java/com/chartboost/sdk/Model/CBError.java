/* Stand-in for the Chartboost SDK's CBError: only its impression errors (what the provider reads). */
package com.chartboost.sdk.Model;

public final class CBError {

    public enum CBImpressionError { INVALID_LOCATION }

    private CBError() {
    }
}
