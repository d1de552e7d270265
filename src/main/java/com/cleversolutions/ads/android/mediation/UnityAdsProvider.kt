/*
 * Connects the Unity Ads SDK to the mediation framework. prepareSettings reads the game ID and
 * demo flag once, and initMain checks them. initMain then applies the current debug and consent
 * settings, starts the SDK and reports a delayed initialization. Interstitial and rewarded both
 * use InterstitialAgent, which registers itself as a Unity listener and ignores callbacks for
 * other placements. The provider's own callbacks only log and keep the latest SDK error, which
 * agents consume through takeLastError. Banners use a BannerView and accept only the 320x50 size.
 */
package com.cleversolutions.ads.android.mediation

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
import com.cleversolutions.basement.CallJob
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

/**
 * One instance serves every Unity placement. It receives the SDK-wide callbacks and keeps the
 * latest error so that agents can read it through takeLastError().
 */
internal class UnityAdsProvider : AdProvider, IUnityAdsListener, AdsSettings.OptionsListener {

    /**
     * Set in initMain; until then the safe calls in the callbacks skip logging.
     */
    private var listener: AdProvider.Listener? = null
    /**
     * Stays empty until prepareSettings runs; initMain reports "Game ID Not Found" while it is
     * empty.
     */
    private var gameID: String = ""
    private var testMode = false
    /**
     * Written together with lastErrorMessage by onUnityAdsError and cleared together by
     * takeLastError.
     */
    private var lastErrorState: UnityAds.UnityAdsError? = null
    private var lastErrorMessage: String? = null

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Only the first call reads the settings, so later calls keep the first game ID and test
        // mode.
        if (gameID.isEmpty()) {
            gameID = info.getString("GameID", "YOUR_UNITY_GAME_ID")
            testMode = info.isDemo
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener
        // The game ID is checked before device support, and the SDK starts only if both checks
        // pass.
        when {
            gameID.isEmpty() -> listener.onInitialized(false, "Game ID Not Found")
            !UnityAds.isSupported() ->
                listener.onInitialized(false, "Not supported for API")
            else -> {
                // Subscribing here means later setting changes reach onNativeDebugChanged and
                // onConsentChanged.
                listener.settings.optionChangedEvent.add(this)
                // The current debug and consent values are applied before initialize, so the SDK
                // starts with them.
                onNativeDebugChanged(listener.settings.nativeDebug)
                onConsentChanged(listener.settings.consent)
                UnityAds.initialize(CAS.weakActivity?.get(), gameID, this, testMode, true)
                listener.onInitializeDelayed() // Unity Ads initialize, but will be after some time
            }
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The placement comes from "banner_PlacementID" and falls back to "banner" when the key is
        // absent; rewarded and interstitial use "rewardedVideo" and "video" the same way.
        return BannerAgent(info.getString("banner_PlacementID", "banner"))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_PlacementID", "video"))
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        // Rewarded reuses the interstitial agent; the reward is signalled by onAdCompleted when
        // Unity reports COMPLETED.
        return InterstitialAgent(info.getString("reward_PlacementID", "rewardedVideo"))
    }

    override fun onConsentChanged(consent: Boolean) {
        // The consent flag is written under the "gdpr.consent" key and committed at once.
        MetaData(CAS.weakActivity?.context).run {
            set("gdpr.consent", consent)
            commit()
        }
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        UnityAds.setDebugMode(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onUnityAdsStart(placement: String?) {
        listener?.log("Ads start placement: $placement")
    }

    override fun onUnityAdsFinish(
        placement: String?,
        state: UnityAds.FinishState?
    ) {
        listener?.log("Ads finish placement: $placement state: ${state?.name}")
    }

    override fun onUnityAdsError(
        error: UnityAds.UnityAdsError?,
        message: String?
    ) {
        listener?.log("Ads error: ${error?.name}: $message")
        // Each error overwrites the previous one and stays stored until takeLastError() reads it.
        lastErrorState = error
        lastErrorMessage = message
    }

    override fun onUnityAdsReady(placement: String?) {
        listener?.log("Ads Ready placement: $placement")
    }

    /**
     * Returns "No Fill" when no message is stored. Otherwise it returns "NAME: message" and clears
     * both fields, so one error is reported only once. For example, an error named INTERNAL_ERROR
     * with message "x" gives "INTERNAL_ERROR: x".
     */
    fun takeLastError(): String {
        if (lastErrorMessage == null) return "No Fill"
        val output = "${lastErrorState?.name}: $lastErrorMessage"
        lastErrorState = null
        lastErrorMessage = null
        return output
    }

    /**
     * Declared inner so its callbacks can call the provider's takeLastError.
     */
    private inner class InterstitialAgent(val placement: String)
        : AdAgent(), IUnityAdsListener {
        /**
         * Holds the 4-second timeout of the current load; it is cancelled when the placement
         * becomes ready or finishes with ERROR.
         */
        private var requestAction: CallJob? = null

        init {
            // An empty placement throws from the constructor, so initInterstitial or initRewarded
            // throws too.
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
            // The agent registers as a global Unity listener and receives callbacks for every
            // placement, so each handler below filters by placement. disposeAd removes it and
            // requestAd adds it again.
            UnityAds.addListener(this)
        }

        override val network: AdNetwork
            get() = AdNetwork.Unity

        override val versionInfo: String
            get() = UnityAds.getVersion()

        override fun requestAd(): String? {
            // Adds the listener again because disposeAd removes it.
            UnityAds.addListener(this)
            // READY reports loaded at once. NOT_AVAILABLE reports a failure but still starts a
            // load. DISABLED fails. NO_FILL, WAITING and null fall through to the timeout and load
            // below. Any other state returns with no callback.
            when (UnityAds.getPlacementState(placement)) {
                UnityAds.PlacementState.READY -> {
                    // Already cached
                    onAdLoaded()
                    return null
                }
                UnityAds.PlacementState.NOT_AVAILABLE -> {
                    onAdFailedToLoad("Not Available")
                    UnityAds.load(placement) // try load again
                    return null
                }
                UnityAds.PlacementState.NO_FILL,
                UnityAds.PlacementState.WAITING,
                null -> {
                    // Unity Ads Try load any time but still not work
                    // waiting timeout 4 seconds when not loaded
                }
                UnityAds.PlacementState.DISABLED -> {
                    onAdFailedToLoad("Disabled")
                    return null
                }
                else -> {
                    return null
                }
            }
            // Reports "No Fill" after 4000 ms unless onUnityAdsReady or an ERROR finish cancels
            // the job first.
            requestAction = CallHandler.delay(4000) {
                onAdFailedToLoad("No Fill")
            }
            UnityAds.load(placement)
            return null // Callback Later
        }

        override fun isAdReady(): Boolean {
            // Readiness is read from the SDK on each call rather than cached in the agent.
            return UnityAds.isReady(placement)
        }

        override fun disposeAd() {
            // Without this, a disposed agent would keep getting SDK callbacks for its placement.
            UnityAds.removeListener(this)
            super.disposeAd()
        }

        override fun showAd() {
            UnityAds.show(CAS.weakActivity!!.get(), placement)
        }

        override val view: Any?
            get() = null

        override fun onUnityAdsStart(placementName: String?) {
            if (placement == placementName) {
                onAdShown()
            }
        }

        override fun onUnityAdsFinish(placementName: String?, state: UnityAds.FinishState?) {
            // Ignores other placements and null states, because every registered agent sees all
            // callbacks.
            if (placement != placementName || state == null) return
            when (state) {
                // A skipped ad closes without onAdCompleted, so no reward is granted.
                UnityAds.FinishState.SKIPPED -> onAdClosed()
                UnityAds.FinishState.COMPLETED -> {
                    // Completion is reported before close, so the reward is recorded before the ad
                    // counts as closed.
                    onAdCompleted()
                    onAdClosed()
                }
                // Stops the timeout so it cannot report a second failure. A visible ad reports a
                // show failure with code -1; otherwise the load fails with the provider's stored
                // error text.
                UnityAds.FinishState.ERROR -> {
                    requestAction?.cancel()
                    requestAction = null
                    if (isVisible) {
                        showFailed("Show Failed", -1L)
                    } else {
                        onAdFailedToLoad(takeLastError())
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Left empty: the provider's own onUnityAdsError stores the error for takeLastError.
         */
        override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {

        }

        override fun onUnityAdsReady(placementName: String?) {
            if (placement == placementName) {
                // The timeout is cancelled before onAdLoaded, so a late timer cannot turn a
                // success into "No Fill".
                requestAction?.cancel()
                requestAction = null
                onAdLoaded()
            }
        }
    }

    private class BannerAgent(val placement: String)
        : AdBannerAgent(true), BannerView.IListener {
        /**
         * Gates isAdCached so that a request refused for its size never counts as cached.
         */
        private var validSize = false
        override var view: BannerView? = null

        init {
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
            // Only 320x50 is supported; disposeAd sets this value again after calling
            // super.disposeAd.
            loadedSize = AdSize.Standard320x50
        }

        override val network: AdNetwork
            get() = AdNetwork.Unity

        override val versionInfo: String
            get() = UnityAds.getVersion()

        override fun requestAd(): String? {
            // Reset before the size check, so a rejected request leaves the banner not cached.
            validSize = false
            if (AdSize.Standard320x50 != size) {
                return "Not supported size"
            }
            validSize = true
            // The BannerView is created once with this agent as its listener and reused for later
            // loads until disposeAd.
            var banner = view
            if (banner == null) {
                banner = BannerView(CAS.weakActivity?.get(), placement,
                        UnityBannerSize(320, 50))
                banner.setListener(this)
                view = banner
            }
            banner.load()
            return super.requestAd() // Wait time for ad loading callback
        }

        override fun isAdCached(): Boolean {
            return validSize && super.isAdCached()
        }

        override fun disposeAd() {
            // Destroying and clearing the view makes the next request build a fresh BannerView.
            view?.destroy()
            view = null
            super.disposeAd()
            loadedSize = AdSize.Standard320x50
        }

        override fun onBannerLoaded(bannerAdView: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(bannerView: BannerView?) {
            onAdClicked()
        }

        override fun onBannerLeftApplication(bannerView: BannerView?) {}

        override fun onBannerFailedToLoad(
            bannerAdView: BannerView?,
            errorInfo: BannerErrorInfo?
        ) {
            // NO_FILL fails with a plain message. WebView and all other errors add error details
            // and pass 120F as the second argument.
            when (errorInfo?.errorCode) {
                BannerErrorCode.WEBVIEW_ERROR -> {
                    onAdFailedToLoad("WebView error: ${errorInfo?.errorMessage}",
                            120F)
                }
                BannerErrorCode.NO_FILL -> onAdFailedToLoad("No Fill")
                else -> {
                    onAdFailedToLoad("${errorInfo?.errorCode?.name}: ${errorInfo?.errorMessage}",
                            120F)
                }
            }
        }
    }

}
