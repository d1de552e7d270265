/*
 * Adapts one ad SDK to the mediation layer: it collects zone ids and an app id from settings,
 * configures the SDK once with all of them, and builds one agent per banner, interstitial or
 * rewarded placement. prepareSettings must run for every placement before initMain, because
 * initMain fails when no app id or zone has been gathered. SDK callbacks reach the agents through
 * per-request listeners that drop events for other zones. Reward events come through the provider
 * itself and are routed by zone to the rewarded agents. Consent changes later rewrite the SDK app
 * options.
 */
package com.cleversolutions.ads.android.mediation

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.android.parse
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider

class AdColonyProvider : AdProvider, AdsSettings.OptionsListener, AdColonyRewardListener {
    /**
     * Every non-empty zone from any placement, passed together to the SDK configure call; the set
     * removes duplicate zones.
     */
    private val allZones = HashSet<String>()
    private var appId = ""
    /**
     * Fallback values used when the mediation info has no entry; the app id is also compared
     * against the configured one to turn on test mode.
     */
    private val demoApp = AdColonyParams().apply {
        appId = "YOUR_ADCOLONY_APP_ID"
        banner_Id = "YOUR_ADCOLONY_BANNER_ZONE_ID"
        inter_Id = "YOUR_ADCOLONY_INTER_ZONE_ID"
        reward_Id = "YOUR_ADCOLONY_REWARD_ZONE_ID"
    }

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Reads the four ids from the mediation info, passing demoApp as the default.
        val params = info.parse(AdColonyParams::class.java, demoApp)
        if (params.banner_Id.isNotEmpty()) allZones += params.banner_Id
        if (params.inter_Id.isNotEmpty()) allZones += params.inter_Id
        if (params.reward_Id.isNotEmpty()) allZones += params.reward_Id
        // The first non-empty app id wins: if the first placement gives "" and the second gives an
        // id, the second is kept, and later ids are ignored.
        if (appId.isEmpty()) appId = params.appId
    }

    override fun initMain(listener: AdProvider.Listener) {
        if (appId.isEmpty()) {
            listener.onInitialized(false, "App ID Not found")
            return
        }
        if (allZones.isEmpty()) {
            listener.onInitialized(false, "Have no zones")
            return
        }
        // Subscribing here makes onConsentChanged and the other option callbacks reach this
        // provider after setup.
        listener.settings.optionChangedEvent.add(this)
        AdColonyAppOptions().apply {
            // Test mode is enabled while the demo app id is in use
            setTestModeEnabled(this@AdColonyProvider.appId == demoApp.appId)
            setGDPRRequired(true)
            setGDPRConsentString(if (listener.settings.consent) "1" else "0")
            setKeepScreenOn(true)
        }.also {
            // The SDK gets the app id and the whole zone set at once, so zones gathered after this
            // call are not configured.
            AdColony.configure(CAS.weakActivity!!.get(), it, appId, *allZones.toTypedArray())
        }
        // Rewards arrive globally here, not through the per-ad listeners, so onReward must map
        // them back to agents.
        AdColony.setRewardListener(this)
        listener.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_Id", demoApp.banner_Id))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_Id", demoApp.inter_Id), false)
    }

    private val rewardedAgents = mutableMapOf<String, InterstitialAgent>()

    override fun initRewarded(info: MediationInfo): AdAgent {
        val zone = info.getString("reward_Id", demoApp.reward_Id)
        // The reward callback finds its agent by zone, so each rewarded zone may own only one
        // agent and a second placement with the same zone throws.
        if (rewardedAgents.containsKey(zone)) throw Exception("Placement already exist")
        val agent = InterstitialAgent(zone, true)
        rewardedAgents[zone] = agent
        return agent
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {}

    override fun onConsentChanged(consent: Boolean) {
        (AdColony.getAppOptions() ?: AdColonyAppOptions()).apply {
            setTestModeEnabled(this@AdColonyProvider.appId == demoApp.appId)
            setGDPRRequired(true)
            setGDPRConsentString(if (consent) "1" else "0")
            setKeepScreenOn(true)
        }.also {
            AdColony.setAppOptions(it)
        }
    }

    override fun onReward(ad: AdColonyReward?) {
        // Unsuccessful or null rewards are ignored, and zones not in rewardedAgents, such as
        // interstitial zones, find no agent.
        if (ad != null && ad.success())
            rewardedAgents[ad.zoneID]?.onAdCompleted()
    }

    private class AdColonyParams {
        var appId = ""
        var banner_Id = ""
        var inter_Id = ""
        var reward_Id = ""
    }

    /**
     * Each request gets its own listener bound to one agent, and callbacks whose zone differs from
     * agent.zone are dropped.
     */
    private class BannerListener(val agent: BannerAgent) : AdColonyAdViewListener() {
        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                // A new fill replaces the earlier view, which is destroyed first.
                if (agent.view !== ad) agent.view?.destroy()
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                // A failed fill also drops any earlier view, so the agent holds no stale banner.
                agent.view?.destroy()
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdShown()
        }

        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClicked()
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClosed()
        }

        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }
    }

    private class BannerAgent(val zone: String) : AdBannerAgent(true) {
        override var view: AdColonyAdView? = null
        /**
         * False after a request with an unsupported size, which makes isAdCached report false
         * until a supported size is requested.
         */
        private var validSize = false

        init {
            validSize = true
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override val network: AdNetwork
            get() = AdNetwork.AdColony

        override val versionInfo: String
            get() = AdColony.getSDKVersion()

        override fun requestAd(): String? {
            validSize = false
            // Only two sizes map to SDK sizes. Any other size returns an error string before
            // validSize is restored, so the agent stays uncached.
            val colonySize = when (size) {
                AdSize.Standard320x50 -> AdColonyAdSize.BANNER
                AdSize.Medium300x250 -> AdColonyAdSize.MEDIUM_RECTANGLE
                else -> return "Not Supported Size"
            }
            validSize = true
            // A view that the base marks completed is destroyed so the next request starts fresh.
            if (isCompleted && view != null) {
                view?.destroy()
                view = null
            }
            // If the ready ad was loaded at this same size it is reported again without a new
            // request. Otherwise a new view is requested, and a false return from the SDK is
            // reported as a failure.
            if (loadedSize == size && isAdReady()) onAdLoaded()
            else if (!AdColony.requestAdView(zone, BannerListener(this), colonySize)) {
                onAdFailedToLoad("Failed request")
            } else {
                // Recorded only once the SDK accepts the request, so a later call at the same size
                // can reuse the ad.
                loadedSize = size
                return super.requestAd()
            }
            return null
        }

        override fun isAdCached(): Boolean {
            return validSize && super.isAdCached()
        }

        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }
    }

    private class InterstitialListener(val agent: InterstitialAgent) : AdColonyInterstitialListener() {
        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                // The filled interstitial is stored so isAdCached becomes true and showAd has
                // something to show.
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                // Clearing the view makes isAdCached false, so the expiring ad is not shown.
                agent.view = null
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdShown()
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClicked()
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClosed()
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }
    }

    private class InterstitialAgent(
        val zone: String, val handleReward: Boolean
    ) : AdAgent() {
        override var view: AdColonyInterstitial? = null

        init {
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override val network: AdNetwork
            get() = AdNetwork.AdColony

        override val versionInfo: String
            get() = AdColony.getSDKVersion()

        override fun requestAd(): String? {
            // The local zone shadows the field; the SDK calls below use this.zone, the id string.
            val zone = AdColony.getZone(this.zone)
            // The first failing check wins: missing zone, disabled zone, a rewarded agent on a
            // zone without rewards, then a refused request. When the request is accepted, the
            // listener reports the result later.
            when {
                zone == null -> {
                    onAdFailedToLoad("Invalid zone is Null")
                }
                !zone.isValid -> {
                    onAdFailedToLoad("Invalid zone is disabled", 5f)
                }
                handleReward && !zone.isRewarded -> {
                    onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                }
                !AdColony.requestInterstitial(this.zone, InterstitialListener(this)) -> {
                    onAdFailedToLoad("Failed request")
                }
            }
            return null
        }

        override fun isAdReady(): Boolean {
            // A null platform counts as unreachable, so the ad is not ready.
            return super.isAdReady() && (platform?.internetReachability ?: false)
        }

        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }

        override fun showAd() {
            // Requires a filled ad: view is only set by onRequestFilled and is cleared on no fill,
            // expiry and dispose.
            view!!.show()
        }
    }
}
