/*
 * Adapts the Yandex mobile ads SDK to the mediation AdProvider contract. The provider reads
 * placement ids and banner dimensions from MediationInfo, builds one agent per ad format, and
 * forwards consent and debug settings to MobileAds. Each agent creates its SDK object in requestAd
 * from the current activity's context, listens for SDK callbacks and turns them into base-class
 * events such as onAdLoaded, onAdShown, onAdClicked and onAdClosed. Error code 4 is always
 * reported as "No Fill". disposeAd destroys the SDK object on the main thread and clears view
 * before calling the base class.
 */
package com.cleversolutions.ads.android.mediation

import android.content.res.Configuration
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getInt
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.LoadingNetMode
import com.cleversolutions.basement.CallHandler
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdSize
import com.yandex.mobile.ads.AdView
import com.yandex.mobile.ads.InterstitialAd
import com.yandex.mobile.ads.InterstitialEventListener
import com.yandex.mobile.ads.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexProvider : AdProvider, AdsSettings.OptionsListener {

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Makes SingleCache the default loading mode for this network.
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    override fun initMain(listener: AdProvider.Listener) {
        // Debug logging is switched on here only when it is already enabled at start; later
        // changes arrive through onNativeDebugChanged once the provider is registered below.
        if (listener.settings.nativeDebug) {
            onNativeDebugChanged(true)
        }
        // Consent is pushed in both cases, true and false, so the SDK starts with the current
        // setting.
        onConsentChanged(listener.settings.consent)
        // Subscribes the provider to option change events so that later settings changes reach the
        // overrides below.
        listener.settings.optionChangedEvent.add(this)
        // Reports success right away, without waiting on any SDK initialization result.
        listener.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The defaults of 320x50 remain when getInt throws. Separate try blocks keep a valid
        // height when the width fails: an unreadable banner_w with banner_h 100 gives 320x100,
        // which maps to BANNER_320x100.
        var width = 320
        var height = 50
        try {
            width = info.getInt("banner_w", 320)
        } catch (ignore: Throwable) {
        }
        try {
            height = info.getInt("banner_h", 50)
        } catch (ignore: Throwable) {
        }
        // The BannerAgent constructor throws on an empty placement or an unsupported size, and
        // that exception propagates to the caller.
        return BannerAgent(info.getString("banner_id", "R-M-DEMO-320x50"), width, height)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // In demo mode the id follows the orientation at the moment the agent is created. A
        // non-demo config without inter_id yields an empty string, and the InterstitialAgent
        // constructor then throws "Empty placement".
        val placement = if (info.isDemo) {
            // The !! requires a current activity and throws when none is set.
            val resources = CAS.weakActivity!!.context.resources
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                "R-M-DEMO-480x320" else "R-M-DEMO-320x480"
        } else info.getString("inter_id", "")
        return InterstitialAgent(placement)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        // The rewarded demo id is the fallback whether or not the config is in demo mode.
        return RewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb"))
    }

    override fun onConsentChanged(consent: Boolean) {
        MobileAds.setUserConsent(consent)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
        MobileAds.enableDebugErrorIndicator(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * Serves one fixed banner size, chosen at construction. A request is accepted only when the
     * size requested at that moment equals that target.
     */
    private class BannerAgent(
        val placement: String,
        width: Int,
        height: Int
    ) : AdBannerAgent(false),
        AdEventListener {

        /**
         * Reset on every request, and true only when that request's size matched; isAdCached
         * depends on it.
         */
        private var validSize: Boolean = false
        override var view: AdView? = null
        /**
         * Set once in init, so changing the requested size later cannot change the SDK banner
         * size.
         */
        private val targetSize: AdSize

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
            // Width 300, 240, 400 or 728 with an unlisted height throws. Any other width falls
            // back to the 320 family, so 320x90 becomes BANNER_320x50 and 320x100 becomes
            // BANNER_320x100.
            targetSize = when (width) {
                300 -> {
                    when (height) {
                        250 -> AdSize.BANNER_300x250
                        300 -> AdSize.BANNER_300x300
                        else -> throw Exception("InvalidSize")
                    }
                }
                240 -> {
                    when (height) {
                        400 -> AdSize.BANNER_240x400
                        else -> throw Exception("InvalidSize")
                    }
                }
                400 -> {
                    when (height) {
                        240 -> AdSize.BANNER_400x240
                        else -> throw Exception("InvalidSize")
                    }
                }
                // Width 728 selects AdSize.BANNER_728x90, only with height 90.
                728 -> {
                    when (height) {
                        90 -> AdSize.BANNER_728x90
                        else -> throw Exception("InvalidSize")
                    }
                }
                else -> {
                    when (height) {
                        100 -> AdSize.BANNER_320x100
                        else -> AdSize.BANNER_320x50
                    }
                }
            }
        }

        override val network: AdNetwork get() = AdNetwork.Yandex

        override val versionInfo: String get() {
            return MobileAds.getLibraryVersion()
        }

        override fun requestAd(): String? {
            // Cleared first, so a mismatched request also drops the cached status left by an
            // earlier matching one.
            validSize = false
            val size = size
            // Example: an agent built for 300x250 that receives a 320x50 request skips loading and
            // returns "NotSupportedSize", and validSize stays false.
            if (size.w == targetSize.width && size.h == targetSize.height) {
                validSize = true
                loadedSize = size
                // An ad that is already ready is reported as loaded again, with no new AdView
                // created.
                if (isAdReady()) {
                    onAdLoaded()
                } else {
                    // Cleanup if loading ad in progress
                    view?.destroy()
                    // Initialize view
                    val context = CAS.weakActivity!!.context
                    view = AdView(context).also { adView ->
                        adView.setBlockId(placement)
                        adView.setAdSize(targetSize)
                        adView.setAdEventListener(this)
                        // Auto refresh stays on; onAdShown and hideAd resume and pause it.
                        adView.setAutoRefreshEnabled(true)
                        adView.loadAd(AdRequest.builder().build())
                    }
                }
                // Only the matching-size path reaches the base request; the mismatch path returns
                // its own error string.
                return super.requestAd()
            }
            return "NotSupportedSize"
        }

        override fun onAdShown() {
            super.onAdShown()
            // Resume auto refresh of the visible ad
            view?.resume()
        }

        override fun hideAd() {
            // Pause auto refresh while the ad is hidden
            view?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            view?.let {
                // Destruction is posted to the main thread, but view is cleared at once so later
                // calls never see the old AdView.
                CallHandler.main { it.destroy() }
            }
            view = null
            super.disposeAd()
        }

        override fun isAdCached(): Boolean {
            // Cached only when the requested size matched the target size
            return validSize && super.isAdCached()
        }

        /**
         * Leaving the application is counted as a click.
         */
        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            // Code 4 is reported as "No Fill"; any other code passes the SDK description through.
            if (error.code != 4)
                onAdFailedToLoad(error.description)
            else onAdFailedToLoad("No Fill")
        }

        /**
         * The SDK's open and close events are not forwarded for banners.
         */
        override fun onAdClosed() {
        }

        override fun onAdOpened() {
        }
    }

    private class InterstitialAgent(
        val placement: String
    ) : AdAgent(),
        InterstitialEventListener {

        override var view: InterstitialAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override val network: AdNetwork get() = AdNetwork.Yandex

        override val versionInfo: String get() {
            return MobileAds.getLibraryVersion()
        }

        /**
         * Builds a new InterstitialAd on each request. The load result arrives later through the
         * listener callbacks below.
         */
        override fun requestAd(): String? {
            val context = CAS.weakActivity!!.context
            val ad = InterstitialAd(context)
            ad.setBlockId(placement)
            ad.setInterstitialEventListener(this)
            ad.loadAd(AdRequest.builder().build())
            view = ad
            return null
        }

        override fun isAdReady(): Boolean {
            // Ready only when the SDK reports the ad as loaded and the platform reports internet
            // reachability. A null platform counts as not ready.
            return view?.isLoaded == true && platform?.internetReachability == true
        }

        override fun showAd() {
            // Expects requestAd to have run first; with view still null, the !! throws.
            view!!.show()
        }

        override fun disposeAd() {
            view?.let {
                CallHandler.main { it.destroy() }
            }
            view = null
            super.disposeAd()
        }

        override fun onInterstitialLoaded() {
            onAdLoaded()
        }

        override fun onInterstitialShown() {
            onAdShown()
        }

        /**
         * Leaving the application is reported as a click, as in the banner agent.
         */
        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onInterstitialDismissed() {
            onAdClosed()
        }

        /**
         * A null error is reported as "Unknown error"; otherwise the same code 4 mapping applies.
         */
        override fun onInterstitialFailedToLoad(error: AdRequestError?) {
            if (error != null) {
                if (error.code != 4)
                    onAdFailedToLoad(error.description)
                else onAdFailedToLoad("No Fill")
            } else onAdFailedToLoad("Unknown error")
        }

        /**
         * The opened event is ignored; shown and dismissed carry the show and close events.
         */
        override fun onAdOpened() {
        }
    }

    private class RewardedAgent(
        val placement: String
    ) : AdAgent() {

        /**
         * Replaced on each request and cleared by disposeAd.
         */
        override var view: RewardedAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override val network: AdNetwork get() = AdNetwork.Yandex

        override val versionInfo: String get() {
            return MobileAds.getLibraryVersion()
        }

        override fun requestAd(): String? {
            val context = CAS.weakActivity!!.context
            val ad = RewardedAd(context)
            ad.setBlockId(placement)
            // The listener's method names match the agent's own, so each forward uses
            // this@RewardedAgent. An unqualified call would resolve to the listener's method and
            // call itself.
            ad.setRewardedAdEventListener(object : RewardedAdEventListener {
                override fun onRewarded(reward: Reward) {
                    // The SDK's reward callback is reported as ad completion; the reward's
                    // contents are not read.
                    this@RewardedAgent.onAdCompleted()
                }

                override fun onAdDismissed() {
                    // Dismissal, not onAdClosed, is the event reported as the close.
                    this@RewardedAgent.onAdClosed()
                }

                override fun onAdShown() {
                    this@RewardedAgent.onAdShown()
                }

                override fun onAdFailedToLoad(error: AdRequestError?) {
                    if (error != null) {
                        if (error.code != 4)
                            this@RewardedAgent.onAdFailedToLoad(error.description)
                        else this@RewardedAgent.onAdFailedToLoad("No Fill")
                    } else this@RewardedAgent.onAdFailedToLoad("Unknown error")
                }

                override fun onAdClosed() {
                }

                override fun onAdLeftApplication() {
                    this@RewardedAgent.onAdClicked()
                }

                override fun onAdOpened() {
                }

                override fun onAdLoaded() {
                    this@RewardedAgent.onAdLoaded()
                }
            })
            ad.loadAd(AdRequest.builder().build())
            view = ad
            return null
        }

        override fun isAdReady(): Boolean {
            // Uses the same readiness rule as the interstitial: loaded and reachable.
            return view?.isLoaded == true && platform?.internetReachability == true
        }

        override fun showAd() {
            // Throws when no request has created the ad yet.
            view!!.show()
        }

        override fun disposeAd() {
            // Destruction is posted to the main thread and view is cleared right away, as in the
            // other agents.
            view?.let {
                CallHandler.main { it.destroy() }
            }
            view = null
            super.disposeAd()
        }
    }
}
