/* Stand-in for the AppLovin SDK's interstitial dialog: shows an ad through standin.Screen (only what the provider calls). */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import standin.Screen;

public final class AppLovinInterstitialAdDialog {

    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /** Opening raises adDisplayed, a click adClicked, closing adHidden; a null ad shows nothing. */
    public void showAndRender(AppLovinAd ad) {
        if (ad == null) return;
        AppLovinAdClickListener click = clickListener;
        AppLovinAdDisplayListener display = displayListener;
        Screen.show(() -> {
            if (display != null) display.adDisplayed(ad);
        }, () -> {
            if (click != null) click.adClicked(ad);
        }, () -> {
            if (display != null) display.adHidden(ad);
        });
    }
}
