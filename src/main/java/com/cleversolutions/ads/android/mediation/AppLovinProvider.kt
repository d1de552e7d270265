/*
 * Connects the AppLovin SDK to the mediation layer. prepareSettings stores an SDK key for the
 * network if none is set yet. initMain reads that key back, applies consent, age, mute and logging
 * settings, creates the SDK instance and reports readiness to the listener. The initBanner,
 * initInterstitial and initRewarded factories each hand the shared sdk field to a private agent,
 * so they must run only after initMain has assigned it. The provider also forwards later settings
 * changes to AppLovin, and each agent turns AppLovin load, click, display and hide callbacks into
 * its own onAd calls.
 */
package com.cleversolutions.ads.android.mediation

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinErrorCodes
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.basement.CallHandler

class AppLovinProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    /**
     * Null until initMain gets past the key check. The agent factories dereference it with !!,
     * while the change handlers skip it through ?. when it is null.
     */
    private var sdk: AppLovinSdk? = null
    private var isDemo = false

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        isDemo = info.isDemo
        // The key is only filled in when the manager has none for AppLovin, so a key set elsewhere
        // takes precedence over the "SDK_KEY" value from info.
        if (manager.findAppIDForNetwork(AdNetwork.AppLovin).isNullOrEmpty()) {
            manager.setAppIdForNetwork(
                AdNetwork.AppLovin, info.getString("SDK_KEY",
                    "YOUR_APPLOVIN_SDK_KEY"
                )
            )
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        val sdkKey = listener.manager.findAppIDForNetwork(AdNetwork.AppLovin)
        // This returns before registering for setting events, so a provider without a key never
        // receives change callbacks.
        if (sdkKey.isNullOrEmpty()) {
            listener.onInitialized(false, "SDK Key Not found")
            return
        }
        listener.settings.optionChangedEvent.add(this)
        listener.settings.filterChangedEvent.add(this)
        val context = CAS.weakActivity!!.context
        // The privacy flags are set before getInstance, so the SDK is created after the current
        // consent and child-tagging state has been applied.
        AppLovinPrivacySettings.setHasUserConsent(listener.settings.consent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(listener.settings.isTaggedForChildren, context)
        val settings = AppLovinSdkSettings()
        settings.setMuted(listener.settings.mutedAdSounds)
        settings.setVerboseLogging(listener.settings.nativeDebug)
        sdk = AppLovinSdk.getInstance(sdkKey, settings, context)
        // Success is reported only from the completion callback, not when initializeSdk returns.
        sdk!!.initializeSdk {
            listener.onInitialized(true)
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(
            sdk!!, info.getString("banner_zoneID", "YOUR_BANNER_ZONE_ID")
        )
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(
            sdk!!, info.getString("inter_zoneID", "YOUR_INTER_ZONE_ID")
        )
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return RewardedAgent(
            sdk!!, info.getString("reward_zoneID", "YOUR_REWARD_ZONE_ID")
        )
    }

    override fun onTaggedForChildrenChanged(tagForChildren: Boolean) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(
            tagForChildren,
            CAS.weakActivity!!.context
        )
    }

    override fun onConsentChanged(consent: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(consent, CAS.weakActivity!!.context)
    }

    override fun onNativeDebugChanged(debugEnabled: Boolean) {
        sdk?.settings?.setVerboseLogging(debugEnabled)
    }

    override fun onMuteAdSoundsChanged(muteAdSounds: Boolean) {
        sdk?.settings?.setMuted(muteAdSounds)
    }

    /**
     * Rating changes are ignored by this provider.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {}

    /**
     * Wraps a single AppLovinAdView that is built on the first request and reused afterwards. The
     * agent is registered as its click and load listener.
     */
    private class BannerAgent(
        val sdk: AppLovinSdk,
        val zone: String
    ) : AdBannerAgent(true), AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {

        override var view: AppLovinAdView? = null

        override fun requestAd(): String? {
            // The requested size is recorded as the loaded size even on the early-return path
            // below.
            loadedSize = size
            // When an ad is already ready, the agent reports it as loaded right away and skips any
            // network request.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }

            // The banner view is created lazily on the main thread
            view?.loadNextAd() ?: CallHandler.main {
                view = AppLovinAdView(
                    sdk,
                    AppLovinAdSize.BANNER,
                    zone,
                    CAS.weakActivity!!.context
                ).apply {
                    setAdClickListener(this@BannerAgent)
                    setAdLoadListener(this@BannerAgent)
                    // Auto-destroy is off, so the view lives until disposeAd destroys it
                    // explicitly.
                    setAutoDestroy(false)
                    loadNextAd()
                }
            }
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            // The view is resumed after the base show, and paused in hideAd before the base hide,
            // so the two calls mirror each other.
            view!!.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override val network: AdNetwork get() {
            return AdNetwork.AppLovin
        }

        override val versionInfo: String get() {
            return AppLovinSdk.VERSION
        }

        override fun disposeAd() {
            // The captured view is destroyed later on the main thread, but the field is cleared
            // immediately, so the next requestAd builds a fresh view.
            view?.let {
                CallHandler.main {
                    it.destroy()
                }
            }
            view = null
            super.disposeAd()
        }

        /**
         * Some branches pass a second number to onAdFailedToLoad: 120 for URL, zone and disabled
         * errors, and 60 for no fill. Timeout, no-network and unknown codes pass none. For
         * example, code 204 gives "No Fill" with 60f, and code 7 gives "UNSPECIFIED_ERROR 7".
         */
        override fun failedToReceiveAd(errorCode: Int) = when (errorCode) {
            AppLovinErrorCodes.FETCH_AD_TIMEOUT -> onAdFailedToLoad("Fetch ad timeout")
            AppLovinErrorCodes.INVALID_URL -> onAdFailedToLoad("Invalid URL", 120f)
            AppLovinErrorCodes.INVALID_ZONE -> onAdFailedToLoad("Invalid Zone", 120f)
            204 -> onAdFailedToLoad("No Fill", 60f) // AppLovinErrorCodes.NO_FILL
            AppLovinErrorCodes.NO_NETWORK -> onAdFailedToLoad("No net")
            AppLovinErrorCodes.SDK_DISABLED -> onAdFailedToLoad("SDK Disabled", 120f)
            else -> onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            // For banners, display and hide are only logged, not reported as shown or closed
            // events.
            log("adDisplayed ${ad?.zoneId}")
        }

        override fun adHidden(ad: AppLovinAd?) {
            log("adHidden ${ad?.zoneId}")
        }
    }

    /**
     * Shared base for full-screen agents. It keeps the last received AppLovinAd in view and maps
     * AppLovin callbacks to agent events, while subclasses decide how to request and show.
     */
    private abstract class FullscreenAgent(
        val sdk: AppLovinSdk,
        val zone: String
    ) : AdAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

        override var view: AppLovinAd? = null

        init {
            // Construction fails when the zone string from info is empty, so initInterstitial or
            // initRewarded throws instead of returning an agent.
            if (zone.isEmpty()) {
                throw Exception("Empty zone")
            }
        }

        override fun adReceived(ad: AppLovinAd?) {
            // The ad is stored before onAdLoaded so that a show triggered by the loaded
            // notification already finds it.
            view = ad
            onAdLoaded()
        }

        override val network: AdNetwork get() {
            return AdNetwork.AppLovin
        }

        override val versionInfo: String get() {
            return AppLovinSdk.VERSION
        }

        override fun failedToReceiveAd(errorCode: Int) = when (errorCode) {
            AppLovinErrorCodes.FETCH_AD_TIMEOUT -> onAdFailedToLoad("Fetch ad timeout")
            AppLovinErrorCodes.INVALID_URL -> onAdFailedToLoad("Invalid URL", 120f)
            AppLovinErrorCodes.INVALID_ZONE -> onAdFailedToLoad("Invalid Zone", 120f)
            // Unlike the banner mapping, no fill here passes no second number.
            204 -> onAdFailedToLoad("No Fill") // AppLovinErrorCodes.NO_FILL
            AppLovinErrorCodes.NO_NETWORK -> onAdFailedToLoad("No net")
            AppLovinErrorCodes.SDK_DISABLED -> onAdFailedToLoad("SDK Disabled", 120f)
            else -> onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(ad: AppLovinAd?) {
            onAdClosed()
        }
    }

    private class InterstitialAgent(sdk: AppLovinSdk, zone: String) : FullscreenAgent(sdk, zone) {

        var dialog: AppLovinInterstitialAdDialog? = null

        override fun requestAd(): String? {
            // The request is asynchronous; its result arrives on this agent through adReceived or
            // failedToReceiveAd.
            sdk.adService.loadNextAdForZoneId(zone, this)
            return null
        }

        override fun showAd() {
            // The dialog is created on the first show with this agent as click and display
            // listener, then reused to render whatever ad view currently holds.
            dialog?.showAndRender(view) ?: run {
                dialog = AppLovinInterstitialAd.create(sdk, CAS.weakActivity!!.context).apply {
                    setAdClickListener(this@InterstitialAgent)
                    setAdDisplayListener(this@InterstitialAgent)
                    showAndRender(view)
                }
            }
        }
    }

    private class RewardedAgent(sdk: AppLovinSdk, zone: String) : FullscreenAgent(sdk, zone),
        AppLovinAdVideoPlaybackListener {

        var dialog: AppLovinIncentivizedInterstitial? = null

        override fun requestAd(): String? {
            // One incentivized dialog is created per agent and preloaded again on every request,
            // with this agent as the load listener.
            if (dialog == null) {
                dialog = AppLovinIncentivizedInterstitial.create(zone, sdk)
            }
            dialog!!.preload(this)
            return null
        }

        override fun showAd() {
            // The reward listener argument is null; this agent serves as the playback, display and
            // click listener.
            dialog!!.show(
                CAS.weakActivity!!.context, null, this, this, this
            )
        }

        /**
         * Readiness comes from the dialog rather than the stored view, and it is false before the
         * first request.
         */
        override fun isAdReady(): Boolean {
            return dialog?.isAdReadyToDisplay == true
        }

        override fun videoPlaybackEnded(
            ad: AppLovinAd?,
            playbackPercent: Double,
            fullyWatched: Boolean
        ) {
            // Completion is reported only for a fully watched video; the playback percentage is
            // not used.
            if (fullyWatched) {
                onAdCompleted()
            }
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) {
        }
    }
}
