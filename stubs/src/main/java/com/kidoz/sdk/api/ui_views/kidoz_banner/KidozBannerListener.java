/* Stand-in for the Kidoz SDK's KidozBannerListener: banner callbacks (only what the provider calls). */
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public interface KidozBannerListener {

    void onBannerViewAdded();

    void onBannerReady();

    void onBannerError(String error);

    void onBannerClose();

    void onBannerNoOffers();
}
