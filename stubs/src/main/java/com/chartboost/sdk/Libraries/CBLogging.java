/* Stand-in for the Chartboost SDK's CBLogging: only its log levels (what the provider reads). */
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    public enum Level { NONE, ALL }

    private CBLogging() {
    }
}
