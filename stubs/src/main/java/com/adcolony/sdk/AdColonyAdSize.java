/* Stand-in for the AdColony SDK's AdColonyAdSize: the banner sizes (only what the provider calls). */
package com.adcolony.sdk;

public final class AdColonyAdSize {

    public static final AdColonyAdSize BANNER = new AdColonyAdSize();
    public static final AdColonyAdSize MEDIUM_RECTANGLE = new AdColonyAdSize();

    private AdColonyAdSize() {
    }
}
