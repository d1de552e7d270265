/* Stand-in for the IronSource SDK's ISBannerSize: the banner sizes (only what the provider calls). */
package com.ironsource.mediationsdk;

public final class ISBannerSize {

    public static final ISBannerSize BANNER = new ISBannerSize();
    public static final ISBannerSize LARGE = new ISBannerSize();
    public static final ISBannerSize RECTANGLE = new ISBannerSize();
    public static final ISBannerSize SMART = new ISBannerSize();

    private ISBannerSize() {
    }
}
