/*
 * Connects the ad mediation framework to the InMobi SDK. The provider reads an account ID, starts
 * the SDK with a consent object and copies setting changes into it. It also creates agents for
 * banner, interstitial and rewarded placements. Each agent builds its InMobi ad object when first
 * asked to load and gets SDK callbacks through a private listener, which forwards them to the
 * agent's lifecycle methods. Load failures from both listener types go through the provider's
 * onAdLoadFailed, so status codes are mapped in one place.
 */
package com.cleversolutions.ads.android.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getLong
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.basement.CallHandler
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

class InMobiProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    /**
     * Filled by prepareSettings; initMain reports failure and stops while it is still empty.
     */
    private var accountID = ""

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Only the first call reads the setting; later calls keep the stored ID.
        if (accountID.isEmpty())
            accountID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID")
    }

    override fun initMain(listener: AdProvider.Listener) {
        if (accountID.isEmpty()) {
            listener.onInitialized(false, "Empty account ID")
            return
        }
        // Registering before calling the handlers sends later option changes to this provider,
        // while the calls apply the current values at once.
        listener.settings.optionChangedEvent.add(this)
        onNativeDebugChanged(listener.settings.nativeDebug)
        onMuteAdSoundsChanged(listener.settings.mutedAdSounds)

        listener.settings.filterChangedEvent.add(this)
        // Child settings are pushed to the SDK before InMobiSdk.init runs.
        onTaggedForChildrenChanged(listener.settings.isTaggedForChildren)

        // Needs CAS.weakActivity to be set; consent is sent in the same JSON form that
        // onConsentChanged uses later.
        InMobiSdk.init(
            CAS.weakActivity!!.context,
            accountID,
            createConsentObject(listener.settings.consent)
        )
        // Reports initialization as pending instead of finished.
        listener.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getLong("banner_PlacementID", 1577468841783L), this)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getLong("inter_PlacementID", 1576410358991L), this)
    }

    /**
     * Rewarded placements reuse InterstitialAgent; the reward is reported when its listener gets
     * onRewardsUnlocked.
     */
    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getLong("reward_PlacementID", 1577998275231L), this)
    }

    override fun onConsentChanged(consent: Boolean) {
        InMobiSdk.updateGDPRConsent(createConsentObject(consent))
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        InMobiSdk.setLogLevel(if (debug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    /**
     * For consent true this builds {"gdpr_consent_available": true, "gdpr": "1"}; the "gdpr" entry
     * is the same for either value.
     */
    private fun createConsentObject(consent: Boolean): JSONObject {
        val consentObject = JSONObject()
        consentObject.put("gdpr_consent_available", consent)
        consentObject.put("gdpr", "1")
        return consentObject
    }

    override fun onRatingFilterChanged(rating: ContentRating) {}

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        // Only true changes SDK state; false leaves any values set earlier in place.
        if (forChildren) {
            InMobiSdk.setAge(12)
            InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
            InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
        }
    }

    /**
     * Used by both banner and interstitial listeners. A null status takes the else branch and
     * passes a null message.
     */
    fun onAdLoadFailed(agent: AdAgent, status: InMobiAdRequestStatus?) {
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL ->
                agent.onAdFailedToLoad("No Fill")
            // These two cases also pass a number, 3 and 5, to onAdFailedToLoad.
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 3f)
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
            // The ad is already loaded, so the repeated request counts as success
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD ->
                agent.onAdLoaded()
            else -> agent.onAdFailedToLoad(status?.message)
        }
    }

    private class BannerAdListener(
        private val agent: BannerAgent,
        private val provider: InMobiProvider
    ) : BannerAdEventListener() {
        override fun onAdLoadFailed(banner: InMobiBanner?, status: InMobiAdRequestStatus?) {
            provider.onAdLoadFailed(agent, status)
        }

        override fun onAdLoadSucceeded(banner: InMobiBanner?) {
            agent.onAdLoaded()
        }

        override fun onAdClicked(banner: InMobiBanner?, params: MutableMap<Any, Any>?) {
            agent.onAdClicked()
        }
    }

    internal class BannerAgent(
        val placement: Long,
        provider: InMobiProvider
    ) : AdBannerAgent(false) {

        /**
         * Built once per agent, so every load of the same banner reports to the same listener.
         */
        private val listener = BannerAdListener(this, provider)
        override var view: InMobiBanner? = null

        override val network get() = AdNetwork.InMobi

        init {
            // A zero placement stops construction, so no agent exists without a placement.
            if (placement == 0L)
                throw Exception("Placement is empty")
        }

        override val versionInfo: String get() {
            return InMobiSdk.getVersion()
        }

        override fun requestAd(): String? {
            // Records the requested size before the load, which finishes later.
            loadedSize = size
            requestMainThread {
                val activity = CAS.weakActivity!!.get()!!
                // An existing banner is resized and loaded again. Otherwise a new one is created
                // and stored. The refresh interval and listener are set only when the banner is
                // created.
                view?.let {
                    it.setBannerSize(size.w, size.h)
                    it.load(activity)
                } ?: InMobiBanner(activity, placement).apply {
                    view = this
                    setRefreshInterval(adSettings.bannerRefreshInterval)
                    setListener(listener)
                    setBannerSize(size.w, size.h)
                    load(activity)
                }
            }
            // The load result comes later through BannerAdListener callbacks.
            return super.requestAd()
        }

        override fun showAd() {
            // The view resumes before the base show logic runs; hideAd pauses it only after the
            // base hide logic.
            view?.resume()
            super.showAd()
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        override fun disposeAd() {
            view?.let {
                // Destroy runs on the main thread, but the field is cleared at once, so a later
                // requestAd builds a new banner.
                CallHandler.main { it.destroy() }
                view = null
            }
            super.disposeAd()
        }
    }

    private class InterstitialAdListener(
        private val agent: InterstitialAgent,
        private val provider: InMobiProvider
    ) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial?) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(
            interstitial: InMobiInterstitial?,
            status: InMobiAdRequestStatus?
        ) {
            provider.onAdLoadFailed(agent, status)
        }

        override fun onAdClicked(interstitial: InMobiInterstitial?, params: MutableMap<Any, Any>?) {
            agent.onAdClicked()
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial?) {
            agent.onAdShown()
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial?) {
            agent.onAdClosed()
        }

        /**
         * The reward unlock is reported to the agent as completion.
         */
        override fun onRewardsUnlocked(
            interstitial: InMobiInterstitial?,
            params: MutableMap<Any, Any>?
        ) {
            agent.onAdCompleted()
        }
    }

    private class InterstitialAgent(
        val placement: Long,
        provider: InMobiProvider
    ) : AdAgent() {

        private val listener = InterstitialAdListener(this, provider)
        override val network get() = AdNetwork.InMobi
        override var view: InMobiInterstitial? = null

        init {
            if (placement == 0L)
                throw Exception("Placement is empty")
        }

        override fun isAdReady(): Boolean {
            // Returns false when no view exists yet; otherwise it uses the SDK's own isReady flag.
            return view?.isReady == true
        }

        override fun isAdCached(): Boolean {
            // Both a created view and the base class's cached state are needed.
            return view != null && super.isAdCached()
        }

        override val versionInfo: String get() {
            return InMobiSdk.getVersion()
        }

        override fun requestAd(): String? {
            // Created on the first request and reused after that; the listener is passed in here
            // instead of being set later.
            if (view == null) {
                view = InMobiInterstitial(
                    CAS.weakActivity!!.get()!!,
                    placement,
                    listener
                )
            }
            // Returns null right away; success or failure comes through InterstitialAdListener.
            requestMainThread { view?.load() }
            return null
        }

        override fun showAd() {
            view!!.show()
        }
    }
}
