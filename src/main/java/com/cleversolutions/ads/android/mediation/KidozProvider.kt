/*
 * Adapts the Kidoz SDK to the mediation framework's AdProvider contract. prepareSettings stores
 * the app ID and token, and initMain checks them before it starts the SDK. The SDK reports its
 * result through onInitError or onInitSuccess, which pass it to the stored listener. The banner,
 * interstitial and rewarded agents each wrap a Kidoz view and turn its SDK callbacks into the
 * agent base class's load, fail, show and close events. The provider also subscribes to option
 * changes, so the native debug flag keeps turning SDK logging on or off.
 */
package com.cleversolutions.ads.android.mediation

import android.app.Activity
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.basement.CallHandler
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class KidozProvider : AdProvider,
    SDKEventListener, AdsSettings.OptionsListener {
    private var listener: AdProvider.Listener? = null
    private var appId = ""
    private var appToken = ""

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Credentials are read only while one of them is still empty, so a later call keeps values
        // that were already filled.
        if (appId.isEmpty() || appToken.isEmpty()) {
            appId = info.getString("AppID", "YOUR_KIDOZ_APP_ID")
            appToken = info.getString("Token", "YOUR_KIDOZ_TOKEN")
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener
        // Initialization fails at once here, before any settings listener is registered or the SDK
        // is touched.
        if (appId.isEmpty() || appToken.isEmpty()) {
            listener.onInitialized(false, "App ID or Token Not Found")
            return
        }

        // The current debug flag is applied first, and later changes then arrive through
        // onNativeDebugChanged.
        onNativeDebugChanged(listener.settings.nativeDebug)
        listener.settings.optionChangedEvent.add(this)

        // The listener is set before initialize so that the init result reaches onInitError or
        // onInitSuccess.
        KidozSDK.setSDKListener(this)
        KidozSDK.initialize(CAS.weakActivity?.get(), appId, appToken)
    }

    override fun onInitError(error: String?) {
        // A null SDK error is reported as an empty message.
        listener?.onInitialized(false, error ?: "")
    }

    override fun onInitSuccess() {
        listener?.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The banner view has to be created on the main thread
        val task = FutureTask { BannerAgent(CAS.weakActivity?.get()) }
        CallHandler.main {
            task.run()
        }
        // The calling thread blocks for up to 30 seconds. get throws a TimeoutException if the
        // main thread has not run the task by then, or wraps a constructor failure in an
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL,
            CAS.weakActivity?.get())
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO,
            CAS.weakActivity?.get())
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }
    override fun onConsentChanged(consent: Boolean) {}
    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    private class BannerAgent(activity: Activity?) : AdBannerAgent(false),
        KidozBannerListener {

        override val view: KidozBannerView = KidozSDK.getKidozBanner(activity)
        /**
         * This is false after a request for an unsupported size, which makes isAdCached report
         * false even if the base class holds an ad.
         */
        private var validSize = true

        init {
            view.setKidozBannerListener(this)
            // The view is laid out but kept hidden until showAd calls show.
            view.setLayoutWithoutShowing()
        }

        override fun showAd() {
            super.showAd()
            view.show()
        }

        override fun hideAd() {
            super.hideAd()
            view.hide()
        }

        override fun requestAd(): String? {
            validSize = false
            // Only 320x50 is accepted. A 728x90 request returns "NotSupportedSize" and leaves
            // validSize false.
            if (AdSize.Standard320x50 != size) {
                return "NotSupportedSize"
            }
            validSize = true
            loadedSize = size

            view.load()
            // If an ad is already cached and no load is running, loading is signalled now instead
            // of waiting for onBannerReady.
            if (isAdCached() && !isLoading) onAdLoaded()
            return super.requestAd()
        }

        override fun isAdCached(): Boolean {
            return validSize && super.isAdCached()
        }

        override val network get() = AdNetwork.Kidoz

        override val versionInfo: String get() {
            return KidozSDK.getSDKVersion()
        }

        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun disposeAd() {
            view.destroy()
            super.disposeAd()
            // After disposal, loadedSize goes back to the one size this agent supports.
            loadedSize = AdSize.Standard320x50
        }

        override fun onBannerViewAdded() {
            log("Banner Added")
        }

        override fun onBannerNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onBannerError(error: String?) {
            onAdFailedToLoad(error)
        }

        override fun onBannerClose() {
            // A banner closed by the SDK goes through the failure path, with 0.5f as the extra
            // argument.
            onAdFailedToLoad("Internal closed", 0.5f)
        }
    }

    private class InterstitialAgent(
        val type: KidozInterstitial.AD_TYPE,
        activity: Activity?
    ):
        AdAgent(), BaseInterstitial.IOnInterstitialEventListener,
        BaseInterstitial.IOnInterstitialRewardedEventListener {

        override val view = KidozInterstitial(activity, type)

        init {
            view.setOnInterstitialEventListener(this)
            if (type == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
                // Only rewarded views get the reward listener, so onRewardReceived fires only for
                // that type.
                view.setOnInterstitialRewardedEventListener(this)
            }
        }

        override fun showAd() {
            view.show()
        }

        override fun requestAd(): String? {
            // If the view is already loaded, loading is reported without a new request. null means
            // no immediate error.
            if (view.isLoaded) onAdLoaded() else view.loadAd()
            return null
        }

        override fun isAdReady(): Boolean {
            // Interstitials need only a loaded view. Rewarded ads also need internetReachability
            // to be true, so a null platform or no connection makes them not ready.
            return view.isLoaded && (type == KidozInterstitial.AD_TYPE.INTERSTITIAL
                    || platform?.internetReachability == true)
        }

        override val versionInfo: String get() {
            return KidozSDK.getSDKVersion()
        }

        override val network get() = AdNetwork.Kidoz

        override fun onNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onLoadFailed() {
            onAdFailedToLoad("Load Failed")
        }

        override fun onReady() {
            onAdLoaded()
        }

        override fun onClosed() {
            onAdClosed()
        }

        override fun onRewardReceived() {
            // Receiving the reward marks the rewarded ad as completed.
            onAdCompleted()
        }

        override fun onRewardedStarted() {
            log("Rewarded Started")
        }
    }
}
