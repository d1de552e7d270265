/*
 * Connects the StartApp SDK to the mediation layer. The provider reads the app id from mediation
 * info, initializes the SDK once an id exists, and builds one agent per ad format. Interstitial
 * and rewarded agents create a new StartAppAd on each request and load it on the main thread. They
 * turn StartApp callbacks into the base agent's load, show, click, close and completion events.
 * The banner agent creates its BannerStandard view on the main thread, then requests again on the
 * next frame so the load runs against that view. initMain only succeeds if prepareSettings has
 * already stored a non-empty id.
 */
package com.cleversolutions.ads.android.mediation

import android.view.View
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.startapp.android.publish.ads.banner.BannerListener
import com.startapp.android.publish.ads.banner.bannerstandard.BannerStandard
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.VideoListener
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import com.startapp.android.publish.common.model.AdPreferences

class StartAppProvider : AdProvider, AdsSettings.OptionsListener {
    private var appId = ""
    private var listener: AdProvider.Listener? = null

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Load appId from Manager Info
        if (appId.isEmpty()) {
            // Once an id is stored, later calls keep it; an empty result lets the next call try
            // again.
            appId = info.getString("aplicationID", "ApplicationId")
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener
        if (appId.isEmpty()) {
            listener.onInitialized(false, "App id is empty")
            return
        }
        // Registration comes after the empty-id check, so a provider that failed to initialize
        // never gets option changes.
        listener.settings.optionChangedEvent.add(this)

        // Init StartApp SDK
        StartAppSDK.init(CAS.weakActivity?.get(), appId, false)
        StartAppAd.disableSplash()
        StartAppAd.disableAutoInterstitial()
        // Reports a delayed initialization instead of calling onInitialized with a result.
        listener.onInitializeDelayed()
    }

    override fun onConsentChanged(consent: Boolean) {
        // Each consent change is forwarded with the current time in milliseconds as its timestamp.
        StartAppSDK.setUserConsent(
            CAS.weakActivity?.context,
            "pas",
            System.currentTimeMillis(),
            consent
        )
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // Interstitial and rewarded formats share one agent class and differ only in mode; a null
        // tag passes no placement tag to showAd.
        return InterstitialAgent(StartAppAd.AdMode.AUTOMATIC, null)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(StartAppAd.AdMode.REWARDED_VIDEO, null)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    private class InterstitialAgent(val mode: StartAppAd.AdMode, val tag: String?) : AdAgent(),
        AdEventListener, AdDisplayListener, VideoListener {

        private var ad: StartAppAd? = null

        /**
         * Each request replaces the previous StartAppAd instance, so callbacks and showAd act on
         * the latest one.
         */
        override fun requestAd(): String? {
            val preferences = AdPreferences()
            if (isDemo)
                preferences.isTestMode = true
            val ad = StartAppAd(CAS.weakActivity?.context)
            if (mode == StartAppAd.AdMode.REWARDED_VIDEO)
                // Only rewarded ads get the video listener, so onAdCompleted can fire only in that
                // mode.
                ad.setVideoListener(this)
            requestMainThread { ad.loadAd(mode, preferences, this) }
            this.ad = ad
            return null
        }

        override fun showAd() {
            // Requires a prior requestAd, since ad must be non-null here.
            ad!!.showAd(tag, this)
        }

        override fun onFailedToReceiveAd(ad: com.startapp.android.publish.adsCommon.Ad?) {
            // A message ending in "[204]" is reported as "No Fill"; any other message passes
            // through, or null when absent.
            if (ad?.errorMessage?.endsWith("[204]") == true)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(ad?.errorMessage)
        }

        override fun onReceiveAd(ad: com.startapp.android.publish.adsCommon.Ad?) {
            onAdLoaded()
        }

        override fun adHidden(ad: com.startapp.android.publish.adsCommon.Ad?) {
            onAdClosed()
        }

        override fun adDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {
            onAdShown()
        }

        override fun adNotDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {
            // A missing message becomes "Unknown error" with code -1.
            showFailed(ad?.errorMessage ?: "Unknown error", -1)
        }

        override fun adClicked(ad: com.startapp.android.publish.adsCommon.Ad?) {
            onAdClicked()
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }

        override val network: AdNetwork
            get() = AdNetwork.StartApp
        override val versionInfo: String
            get() = "4.3.0"
        override val view: Any?
            get() = null
    }

    private class BannerAgent : AdBannerAgent(false), BannerListener {

        override var view: BannerStandard? = null

        /**
         * Set when the view is created, so the next-frame request loads even if size already
         * equals loadedSize.
         */
        private var firstRequest = false

        override fun requestAd(): String? {
            val view = this.view
            if (view != null) {
                // Example: with loadedSize and size both 320x50 and firstRequest false, nothing
                // reloads; if size becomes 728x90, the banner loads at 728x90 and loadedSize is
                // updated.
                if (loadedSize != size || firstRequest) {
                    loadedSize = size
                    view.loadAd(size.w, size.h)
                    // The banner stays hidden after loading until showAd reveals it.
                    view.hideBanner()
                    firstRequest = false
                }
            } else {
                requestMainThread {
                    val preferences = AdPreferences()
                    preferences.isTestMode = isDemo
                    this.view = BannerStandard(CAS.weakActivity!!.get(), false, preferences)
                    val view = this.view!!
                    view.setBannerListener(this)
                    firstRequest = true
                    // Repeat the request on the next frame once the view exists
                    CallHandler.nextFrame {
                        // Errors from the repeated request are logged under the network name and
                        // reported as a load failure, so they do not escape the frame callback.
                        try {
                            requestAd()
                        } catch (e: Throwable) {
                            e.logException(tag = network.name)
                            onAdFailedToLoad(e.message)
                        }
                    }
                }
            }
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            // Requires that requestAd has already created the view.
            view!!.showBanner()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hideBanner()
        }

        override val network: AdNetwork
            get() = AdNetwork.StartApp
        override val versionInfo: String
            get() = "4.3.0"

        override fun onClick(ref: View?) {
            onAdClicked()
        }

        override fun onFailedToReceiveAd(ref: View?) {
            // The banner is hidden before the failure is reported, so no earlier creative remains
            // visible.
            view?.hideBanner()

            if (view?.errorMessage?.endsWith("[204]") == true)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(view?.errorMessage)
        }

        override fun onReceiveAd(ref: View?) {
            onAdLoaded()
        }
    }
}
