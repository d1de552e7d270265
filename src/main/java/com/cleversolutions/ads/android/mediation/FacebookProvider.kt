/*
 * Connects the Facebook Audience Network SDK to the mediation framework. initMain stores the
 * provider listener, applies the debug flag, subscribes to option changes and starts SDK
 * initialization; onInitialized then reports success or failure back through that listener. The
 * init methods read a placement ID from the MediationInfo and build a banner, interstitial or
 * rewarded agent. Each agent rejects an empty placement, creates the SDK ad object in requestAd
 * with itself as the SDK listener, and forwards SDK callbacks to its base class's event methods.
 * disposeAd destroys the SDK object on the main thread, clears the view, then calls super.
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
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookProvider : AdProvider, AudienceNetworkAds.InitListener,
    AdsSettings.OptionsListener {

    /**
     * Stays null until initMain runs, so an init callback arriving earlier is dropped by the safe
     * call in onInitialized.
     */
    private var listener: AdProvider.Listener? = null

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener

        // Applies the current debug flag once now; the registration on the next line delivers
        // later changes to onNativeDebugChanged.
        onNativeDebugChanged(listener.settings.nativeDebug)
        listener.settings.optionChangedEvent.add(this)

        // CAS.weakActivity must be set before initMain, or the !! throws a NullPointerException.
        val context = CAS.weakActivity!!.context
        AudienceNetworkAds.isInAdsProcess(context)
        AudienceNetworkAds.buildInitSettings(context)
            .withInitListener(this)
            .initialize()
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        this.listener?.apply {
            // A null result or one with isSuccess false counts as failure; the message falls back
            // to "Internal error" when the result or its message is null.
            if (result != null && result.isSuccess) onInitialized(true)
            else onInitialized(
                false,
                result?.message ?: "Internal error"
            )
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The second argument is passed as the default value; it is non-empty, so it passes the
        // agent's empty-placement check.
        val placementID = info.getString(
            "banner_PlacementID", "YOUR_PLACEMENT_ID"
        )
        return BannerAgent(placementID)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        val placementID = info.getString(
            "inter_PlacementID", "YOUR_PLACEMENT_ID"
        )
        return InterstitialAgent(placementID)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val placementID = info.getString(
            "reward_PlacementID", "YOUR_PLACEMENT_ID"
        )
        return RewardedAgent(placementID)
    }

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
    }

    /**
     * Only a true value changes SDK settings; false leaves debug mode as it was.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        if (debug) {
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(CAS.weakActivity?.context)
        }
    }

    override fun onConsentChanged(consent: Boolean) {

    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {

    }

    class BannerAgent(
        val placement: String
    ) : AdBannerAgent(true), AdListener {
        override var view: AdView? = null
        /**
         * False while an unsupported size is requested, which makes isAdCached return false.
         */
        private var validSize = true

        override val network: AdNetwork get() = AdNetwork.Facebook

        override val versionInfo get() = "5.6.0"

        init {
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
        }

        override fun requestAd(): String? {
            // Cleared before the size check so the SmartBanner early return leaves it false.
            validSize = false
            val size = size

            if (size == AdSize.SmartBanner)
                return "NotSupportedSize"
            validSize = true

            // With a changed size or no view, the old AdView is destroyed and a new one is loaded.
            // With the same size and a ready ad, loading is reported at once. Otherwise the
            // existing view reloads. Example: loadedSize Medium300x250 with a request for
            // Large320x100 creates a new AdView with BANNER_HEIGHT_90.
            if (loadedSize != size || view == null) {
                view?.destroy()
                // The activity is read with ?.get(), so a cleared reference passes null to the
                // AdView constructor.
                val ad = AdView(CAS.weakActivity?.get(), placement, getFBSize())
                ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build())
                view = ad
                loadedSize = size
            } else if (isAdReady()) {
                onAdLoaded()
            } else {
                with(view!!) {
                    loadAd(buildLoadAdConfig().withAdListener(this@BannerAgent).build())
                }
            }
            // Unlike the full-screen agents, which return null directly, this returns the base
            // class result.
            return super.requestAd()
        }

        override fun isAdCached() = validSize && super.isAdCached()

        override fun disposeAd() {
            view?.run {
                // destroy is posted to the main thread, while view is set to null at once, so
                // later calls on this agent see no view.
                CallHandler.main { destroy() }
            }
            view = null
            super.disposeAd()
        }

        private fun getFBSize(): com.facebook.ads.AdSize {
            // Medium300x250 maps to RECTANGLE_HEIGHT_250 and Large320x100 to BANNER_HEIGHT_90;
            // every other size, SmartBanner excluded earlier, gets BANNER_HEIGHT_50.
            return when (size) {
                AdSize.Medium300x250 -> com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250
                AdSize.Large320x100 -> com.facebook.ads.AdSize.BANNER_HEIGHT_90
                else -> com.facebook.ads.AdSize.BANNER_HEIGHT_50
            }
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onError(ad: Ad?, error: AdError?) {
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        /**
         * Banner impressions are not forwarded, unlike the rewarded agent.
         */
        override fun onLoggingImpression(ad: Ad?) {
        }
    }

    class InterstitialAgent(
        val placement: String
    ) : AdAgent(), InterstitialAdListener {
        override var view: InterstitialAd? = null

        override val network: AdNetwork get() = AdNetwork.Facebook

        override val versionInfo get() = "5.6.0"

        init {
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
        }

        override fun requestAd(): String? {
            // Every request builds a new InterstitialAd; the manager's beforeRequest has disposed
            // the previous one. The method returns null without calling super.
            val ad = InterstitialAd(CAS.weakActivity!!.get()!!, placement)
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build())
            view = ad
            return null
        }

        /**
         * True only when the SDK reports the ad loaded and not invalidated; false with no view.
         */
        override fun isAdReady(): Boolean = view?.run {
            isAdLoaded && !isAdInvalidated
        } ?: false

        override fun showAd() {
            // Assumes a prior successful load; with a null view, the !! throws.
            view!!.show()
        }

        override fun disposeAd() {
            view?.run {
                CallHandler.main { destroy() }
            }
            view = null
            super.disposeAd()
        }

        override fun onInterstitialDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            onAdClosed()
        }

        override fun onError(ad: Ad?, error: AdError?) {
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onLoggingImpression(ad: Ad?) {}
    }

    class RewardedAgent(
        val placement: String
    ) : AdAgent(), RewardedVideoAdListener {
        override var view: RewardedVideoAd? = null

        override val network: AdNetwork get() = AdNetwork.Facebook

        override val versionInfo get() = "5.6.0"

        init {
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
        }

        override fun requestAd(): String? {
            // Both weakActivity and the activity it holds must be non-null here, or the !! throws.
            val ad = RewardedVideoAd(CAS.weakActivity!!.get()!!, placement)
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build())
            view = ad
            return null
        }

        override fun isAdReady(): Boolean = view?.run {
            isAdLoaded && !isAdInvalidated
        } ?: false

        override fun showAd() {
            view!!.show()
        }

        override fun onRewardedVideoClosed() {
            onAdClosed()
        }

        override fun disposeAd() {
            view?.run {
                CallHandler.main { destroy() }
            }
            view = null
            super.disposeAd()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        /**
         * Completion is reported separately from closing, so a close without this callback carries
         * no completion event.
         */
        override fun onRewardedVideoCompleted() {
            onAdCompleted()
        }

        override fun onError(ad: Ad?, error: AdError?) {
            onAdFailedToLoad(error?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        /**
         * The rewarded agent reports shown on impression logging, whereas the interstitial reports
         * it from onInterstitialDisplayed.
         */
        override fun onLoggingImpression(ad: Ad?) = onAdShown()
    }
}
