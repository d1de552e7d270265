/* Stand-in for the Kidoz SDK's BaseInterstitial: holds the interstitial listener interfaces (only what the provider calls). */
package com.kidoz.sdk.api.ui_views.interstitial;

public final class BaseInterstitial {

    private BaseInterstitial() {
    }

    public interface IOnInterstitialEventListener {

        void onOpened();

        void onClosed();

        void onReady();

        void onLoadFailed();

        void onNoOffers();
    }

    public interface IOnInterstitialRewardedEventListener {

        void onRewardReceived();

        void onRewardedStarted();
    }
}
