/*
 * Adapts the IronSource SDK to the mediation AdProvider contract. prepareSettings records an app
 * key, and initMain starts IronSource in demand-only mode for interstitial and rewarded units and
 * makes this object their only listener. Each full-screen agent is stored in a map under its
 * instance id, and every SDK callback looks that id up to forward the event to its agent; events
 * for unknown ids are dropped. Banners use one BannerAgent, which initializes the banner unit
 * itself and listens to its own layout. Registered activity lifecycle callbacks forward pause and
 * resume to IronSource.
 */
package com.cleversolutions.ads.android.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle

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
import com.cleversolutions.basement.logException
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

import java.util.LinkedHashMap

class IronSourceProvider : AdProvider, AdsSettings.OptionsListener, ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks {

    /**
     * Set by prepareSettings only when the manager has no key, then overwritten in initMain;
     * initBanner passes its current value to BannerAgent for the banner init.
     */
    private var appID: String = ""
    private var bannerAgent: BannerAgent? = null
    /**
     * Keyed by IronSource instance id so the shared demand-only listener can route callbacks; a
     * null or unregistered id gives null, and the event is ignored.
     */
    private val interAgents = LinkedHashMap<String, InterstitialAgent>()
    private val rewardedAgents = LinkedHashMap<String, RewardedAgent>()

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        val managerID = manager.findAppIDForNetwork(AdNetwork.IronSource)
        // An existing manager key wins; otherwise the configured "appId" value (or its placeholder
        // default) is stored both here and in the manager.
        if (managerID.isNullOrEmpty()) {
            appID = info.getString("appId", "YOUR_IRONSOURCE_APP_KEY")
            manager.setAppIdForNetwork(AdNetwork.IronSource, appID)
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        val managerID = listener.manager.findAppIDForNetwork(AdNetwork.IronSource)
        // A missing key ends init with failure before any SDK call or listener registration.
        if (managerID.isNullOrEmpty()) {
            listener.onInitialized(false, "Empty App ID")
            return
        }
        appID = managerID
        // Both !! throw if no activity is tracked or it has been collected; the activity supplies
        // the Application for lifecycle registration and the context for the SDK init.
        val activity = CAS.weakActivity!!.get()!!
        activity.application.registerActivityLifecycleCallbacks(this)
        IronSource.initISDemandOnly(
            activity, managerID,
            IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO
        )
        // Applies the current consent and debug values once; the subscription on the next lines
        // delivers later changes through the OptionsListener overrides.
        onConsentChanged(listener.settings.consent)
        onNativeDebugChanged(listener.settings.nativeDebug)
        listener.settings.optionChangedEvent.add(this)
        // Full-screen events reach the agents only after these two calls, so agents created
        // earlier stay silent until initMain has run.
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        listener.onInitializeDelayed()
    }

    override fun onConsentChanged(consent: Boolean) {
        IronSource.setConsent(consent)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        IronSource.setAdaptersDebug(debug)
        // The integration check runs only when debug is switched on, and receives null if no
        // activity is held.
        if (debug) {
            IntegrationHelper.validateIntegration(CAS.weakActivity?.get())
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // Only one banner agent per provider; a second call throws instead of replacing it.
        if (bannerAgent != null) throw Exception("Already exist")
        var placementId = ""
        try {
            // Any error while reading the key leaves placementId empty, and that empty string is
            // what requestAd passes to loadBanner.
            placementId = info.getString("banner_Placement", "")
        } catch (e: Throwable) {
            // Placement is optional, keep the empty default
        }
        bannerAgent = BannerAgent(placementId, appID, CAS.weakActivity!!.get())
        return bannerAgent!!
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // In demo mode the id is "0". A repeated id throws, because one map entry can route
        // callbacks for only one agent.
        val id = info.getString("inter_Id", "0")
        // The check happens before construction, so a duplicate id leaves the existing map entry
        // untouched.
        if (interAgents.containsKey(id)) throw Exception("ID $id already exist")
        val agent = InterstitialAgent(id)
        interAgents[id] = agent
        return agent
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val id = info.getString("reward_Id", "0")
        // Same rule as interstitials, in a separate map, so one id may be used once for each ad
        // type.
        if (rewardedAgents.containsKey(id)) throw Exception("ID $id already exist")
        val agent = RewardedAgent(id)
        rewardedAgents[id] = agent
        return agent
    }

    // Interstitial

    override fun onInterstitialAdLoadFailed(id: String?, error: IronSourceError?) {
        val agent = interAgents[id]
        if (agent != null) onAdLoadFailed(agent, error)
    }

    override fun onInterstitialAdClosed(id: String?) {
        interAgents[id]?.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(id: String?, error: IronSourceError?) {
        // A show failure is logged as a warning and then reported as a close, so the agent's show
        // flow finishes.
        val agent = interAgents[id] ?: return
        agent.warning("Show Failed ${error?.errorMessage}")
        agent.onAdClosed()
    }

    override fun onInterstitialAdClicked(id: String?) {
        interAgents[id]?.onAdClicked()
    }

    override fun onInterstitialAdReady(id: String?) {
        interAgents[id]?.onAdLoaded()
    }

    override fun onInterstitialAdOpened(id: String?) {
        interAgents[id]?.onAdShown()
    }

    // Rewarded Video

    override fun onRewardedVideoAdClosed(id: String?) {
        rewardedAgents[id]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(id: String?, error: IronSourceError?) {
        val agent = rewardedAgents[id]
        if (agent != null) onAdLoadFailed(agent, error)
    }

    override fun onRewardedVideoAdClicked(id: String?) {
        rewardedAgents[id]?.onAdClicked()
    }

    /**
     * Granting the reward is reported to the agent as completion.
     */
    override fun onRewardedVideoAdRewarded(id: String?) {
        rewardedAgents[id]?.onAdCompleted()
    }

    override fun onRewardedVideoAdLoadSuccess(id: String?) {
        rewardedAgents[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(id: String?) {
        rewardedAgents[id]?.onAdShown()
    }

    override fun onRewardedVideoAdShowFailed(id: String?, error: IronSourceError?) {
        val agent = rewardedAgents[id] ?: return
        agent.warning("Show Failed ${error?.errorMessage}")
        agent.onAdClosed()
    }

    // Lifecycle callbacks

    override fun onActivityPaused(activity: Activity) {
        try {
            // Activities whose local class name starts with the IronSource SDK package prefix are
            // skipped, so pause is forwarded only for other activities.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onPause(activity)
            }
        } catch (t: Throwable) {
            // Errors from the SDK call are logged rather than thrown into the app's lifecycle
            // dispatch.
            logException(t, tag = "IronSource")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onResume(activity)
            }
        } catch (t: Throwable) {
            logException(t, tag = "IronSource")
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    // Helpers

    private fun onAdLoadFailed(agent: AdAgent, error: IronSourceError?) {
        // Example: code 509 or 510 gives "No Fill"; 527 whose message contains "does not exist"
        // passes the message with 120f; any other 527 passes the message alone; any other code, or
        // a null error, passes the message (null when error is null) with 20f.
        when (error?.errorCode) {
            509, 510 -> agent.onAdFailedToLoad("No Fill")
            // error is non-null here because a null error yields a null code, which only the else
            // branch matches.
            527 -> if (error!!.errorMessage.contains("does not exist"))
                agent.onAdFailedToLoad(error.errorMessage, 120f)
            else
                agent.onAdFailedToLoad(error.errorMessage)
            else -> agent.onAdFailedToLoad(error?.errorMessage, 20f)
        }
    }

    // Banner Agent

    private class BannerAgent(val placementId: String, appID: String, activity: Activity?)
        : AdBannerAgent(false), BannerListener {

        init {
            // Banner init runs once, when the agent is built; activity may be null if none was
            // held in initBanner.
            IronSource.init(activity, appID, IronSource.AD_UNIT.BANNER)
        }

        override var view: IronSourceBannerLayout? = null

        override fun requestAd(): String? {
            // A new layout is made when the requested size differs from the last one loaded or
            // nothing is ready. Example: switching from a 320x50 to Medium300x250 destroys the old
            // layout and loads a RECTANGLE one, so only one layout exists at a time.
            if (loadedSize != size || !isAdReady()) {
                if (view != null) IronSource.destroyBanner(view)
                view = IronSource.createBanner(CAS.weakActivity?.get(), getISSize())
                // loadedSize is recorded before loading, so a repeated request at the same size
                // while the ad is ready skips the reload.
                loadedSize = size
                view!!.setBannerListener(this)
                IronSource.loadBanner(view, placementId)
            }
            return super.requestAd()
        }

        /**
         * Only three sizes have their own IronSource size; every other AdSize falls back to
         * BANNER.
         */
        private fun getISSize() = when (size) {
            AdSize.Medium300x250 -> ISBannerSize.RECTANGLE
            AdSize.Large320x100 -> ISBannerSize.LARGE
            AdSize.SmartBanner -> ISBannerSize.SMART
            else -> ISBannerSize.BANNER
        }

        override val network get() = AdNetwork.IronSource

        override val versionInfo: String get() = IronSourceUtils.getSDKVersion()

        override fun disposeAd() {
            // The layout is destroyed and cleared before the base class disposes, so a later
            // requestAd builds a fresh one.
            if (view != null) {
                IronSource.destroyBanner(view)
                view = null
            }
            super.disposeAd()
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            // Unlike the full-screen mapping, 509 has no branch here and falls to the default,
            // which passes 5f instead of 20f.
            when (error?.errorCode) {
                510 -> onAdFailedToLoad("No Fill")
                527 -> if (error!!.errorMessage.contains("does not exist"))
                    onAdFailedToLoad(error.errorMessage, 120f)
                else
                    onAdFailedToLoad(error.errorMessage)
                else -> onAdFailedToLoad(error?.errorMessage, 5f)
            }
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

        override fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        override fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }
    }

    // Full-screen Agents

    private abstract class FullscreenAgent(val id: String) : AdAgent() {
        init {
            // An empty id is rejected; the "0" default in initInterstitial and initRewarded avoids
            // this only when the key is absent.
            if (id.isEmpty()) throw Exception("Empty id")
        }

        override val network get() = AdNetwork.IronSource

        override val versionInfo: String get() = IronSourceUtils.getSDKVersion()

        override val view: Any? get() = null

        /**
         * The base readiness only checks that the platform reports internet reachability, and is
         * false when platform is null; subclasses AND it with the SDK's own readiness check.
         */
        override fun isAdReady() = platform?.internetReachability == true
    }

    private class InterstitialAgent(id: String) : FullscreenAgent(id) {

        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyInterstitial(id)
            // Returns null at once; the load result arrives later through the provider's
            // interstitial callbacks, routed by this id.
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(id)
        }

        override fun isAdReady(): Boolean {
            return IronSource.isISDemandOnlyInterstitialReady(id) && super.isAdReady()
        }
    }

    private class RewardedAgent(id: String) : FullscreenAgent(id) {

        override fun requestAd(): String? {
            // As with interstitials, the outcome comes back through the rewarded callbacks that
            // look up this id.
            IronSource.loadISDemandOnlyRewardedVideo(id)
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(id)
        }

        override fun isAdReady(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(id) && super.isAdReady()
        }
    }
}
