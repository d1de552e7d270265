/*
 * Adapts the Chartboost SDK to the mediation AdProvider contract, serving interstitial and
 * rewarded ads keyed by Chartboost location names. prepareSettings reads the app ID and signature,
 * then initMain starts the SDK on the main thread once an activity is available. During that start
 * the provider registers itself as the SDK delegate and as an activity lifecycle observer.
 * Delegate callbacks carry a location string, which is looked up in one of two maps to forward
 * load, show, click, close and reward events to the matching agent. Each agent asks the SDK
 * directly whether its location is cached, and triggers caching or display.
 */
package com.cleversolutions.ads.android.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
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

class ChartboostProvider : ChartboostDelegate(), AdProvider, AdsSettings.OptionsListener,
    Application.ActivityLifecycleCallbacks {

    private var listener: AdProvider.Listener? = null
    /**
     * Keyed by location, so each location has at most one agent. A delegate callback whose
     * location is null or unregistered finds no entry and is dropped by the safe call.
     */
    private val interAgents = LinkedHashMap<String, InterstitialAgent>()
    private val rewardAgents = LinkedHashMap<String, RewardedAgent>()
    /**
     * Both stay empty until prepareSettings fills them, and initMain treats an empty value as a
     * missing ID.
     */
    private var appId = ""
    private var appSignature = ""

    init {
        // Ads load only when an agent's requestAd asks for them. didInitialize sets this again
        // after the SDK has started.
        Chartboost.setAutoCacheAds(false)
    }

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Values are read only while either one is still empty; once both are set, later calls
        // keep them. The placeholder defaults are nonempty, so they pass the check in initMain.
        if (appId.isEmpty() || appSignature.isEmpty()) {
            appId = info.getString(
                "AppID",
                "YOUR_CHARTBOOST_APP_ID"
            )
            appSignature = info.getString(
                "AppSignature",
                "YOUR_CHARTBOOST_APP_SIGNATURE"
            )
        }
    }

    private fun initChartboost(
        manager: MediationManager,
        appId: String,
        appSignature: String
    ) {
        // If no activity is held, this reports a failed init and retries after 2000 ms. It keeps
        // repeating, with onInitialized(false) each time, until an activity appears.
        CallHandler.main {
            val activity = CAS.weakActivity?.get()
            if (activity == null) {
                listener?.onInitialized(false, "Activity is NULL")
                // Retry later while no activity is available
                CallHandler.delay(2000L) {
                    initChartboost(manager, appId, appSignature)
                }
                return@main
            }
            // Consent is applied before startWithAppId, so the SDK starts with the current consent
            // state.
            onConsentChanged(manager.settings.consent)
            // Track activity to correct work with Chartboost SDK
            activity.application.registerActivityLifecycleCallbacks(this)
            Chartboost.startWithAppId(activity, appId, appSignature)
            if (manager.settings.nativeDebug) onNativeDebugChanged(true)
            manager.settings.pluginPlatformName?.let {
                val version = manager.settings.pluginPlatformVersion
                // The framework is set only when both the platform name and version are present,
                // and only the Unity platform is recognised.
                if (version != null) {
                    when (it) {
                        AdsSettings.UNITY_PLATFORM -> Chartboost.setFramework(
                            Chartboost.CBFramework.CBFrameworkUnity,
                            version
                        )
                    }
                }
            }
            // The lifecycle observer only forwards resume and pause, so create and start are sent
            // here once, for the activity used to start the SDK.
            Chartboost.setDelegate(this)
            Chartboost.onCreate(activity)
            Chartboost.onStart(activity)
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener
        if (appId.isNotEmpty() && appSignature.isNotEmpty()) {
            initChartboost(listener.manager, appId, appSignature)
        } else listener.onInitialized(false, "App ID not found")
        // Registered even when the app ID is missing, so later consent and debug changes still
        // reach onConsentChanged and onNativeDebugChanged.
        listener.settings.optionChangedEvent.add(this)
    }

    /**
     * Chartboost delegate callback after startWithAppId; it turns the pending init into a success
     * report.
     */
    override fun didInitialize() {
        // Disable automatically display interstitial on first open
        Chartboost.setShouldRequestInterstitialsInFirstSession(false)
        Chartboost.setAutoCacheAds(false)
        listener?.onInitialized(true)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Activities whose class name starts with the SDK package are not forwarded to
        // Chartboost.onResume; the same rule applies to pause.
        if (!activity.localClassName.startsWith("com.chartboost.sdk."))
            Chartboost.onResume(activity)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        if (!activity.localClassName.startsWith("com.chartboost.sdk."))
            Chartboost.onPause(activity)
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        throw NotImplementedError()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // A missing, empty or unreadable field yields "Default". As a result, a second
        // interstitial without its own location throws the duplicate error.
        val location = getLocation(info, "InterLoc")
        if (interAgents.containsKey(location))
            throw Exception("Location $location already exist")
        return InterstitialAgent(location).also {
            interAgents[location] = it
        }
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val location = getLocation(info, "RewardedLoc")
        if (rewardAgents.containsKey(location))
            throw Exception("Location $location already exist")
        return RewardedAgent(location).also {
            rewardAgents[location] = it
        }
    }

    /**
     * Any exception from reading the field also falls back to "Default".
     */
    private fun getLocation(info: MediationInfo, field: String): String {
        return try {
            info.getString(field, "Default").run {
                if (isEmpty()) "Default" else this
            }
        } catch (e: Throwable) {
            "Default"
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        // May be null when no activity is held; the value is passed to the SDK as it is.
        val activity = CAS.weakActivity?.get()
        if (consent) {
            Chartboost.setPIDataUseConsent(
                activity,
                Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
            )
        } else {
            Chartboost.setPIDataUseConsent(
                activity,
                Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL
            )
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * Maps the flag to ALL or NONE logging; initChartboost calls this only when debug is on.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(
            if (debug) CBLogging.Level.ALL
            else CBLogging.Level.NONE
        )
    }

    override fun didCacheInterstitial(location: String?) {
        interAgents[location]?.onAdLoaded()
    }

    override fun willDisplayInterstitial(location: String?) {

    }

    /**
     * Both close and dismiss report onAdClosed to the agent.
     */
    override fun didCloseInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    override fun didDisplayInterstitial(location: String?) {
        interAgents[location]?.onAdShown()
    }

    override fun didClickInterstitial(location: String?) {
        interAgents[location]?.onAdClicked()
    }

    override fun didCompleteInterstitial(location: String?) {

    }

    override fun didDismissInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    override fun didFailToLoadInterstitial(
        location: String?,
        error: CBError.CBImpressionError?
    ) {
        // Forwards the error enum name, or null when the SDK gives no error.
        interAgents[location]?.onAdFailedToLoad(error?.name)
    }

    override fun didCacheRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdLoaded()
    }

    override fun willDisplayVideo(location: String?) {
    }

    /**
     * The reward amount is not passed on; the agent only learns the video completed.
     */
    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        rewardAgents[location]?.onAdCompleted()
    }

    override fun didFailToLoadRewardedVideo(
        location: String?,
        error: CBError.CBImpressionError?
    ) {
        rewardAgents[location]?.onAdFailedToLoad(error?.name)
    }

    override fun didCloseRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    override fun didDisplayRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdShown()
    }

    override fun didDismissRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    override fun didClickRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClicked()
    }

    /**
     * Holds only its location and forwards readiness, caching and display requests for it to the
     * SDK. The provider's delegate methods feed the results back.
     */
    private class InterstitialAgent(val location: String) : AdAgent() {
        override val network: AdNetwork get() {
            return AdNetwork.Chartboost
        }

        override val versionInfo: String get() {
            return Chartboost.getSDKVersion()
        }

        override val view: Any? get() {
            return null
        }

        override fun isAdReady(): Boolean {
            return Chartboost.hasInterstitial(location)
        }

        /**
         * A location already cached reports loaded at once. Otherwise caching starts, and the
         * outcome arrives through didCacheInterstitial or didFailToLoadInterstitial. It always
         * returns null.
         */
        override fun requestAd(): String? {
            if (isAdReady()) onAdLoaded()
            else Chartboost.cacheInterstitial(location)
            return null
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }

    }

    /**
     * Same pattern as InterstitialAgent, but it uses the SDK's rewarded video calls; completion
     * arrives through didCompleteRewardedVideo.
     */
    private class RewardedAgent(val location: String) : AdAgent() {
        override val network: AdNetwork get() {
            return AdNetwork.Chartboost
        }

        override val versionInfo: String get() {
            return Chartboost.getSDKVersion()
        }

        override val view: Any? get() {
            return null
        }

        override fun isAdReady(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }

        /**
         * Reports loaded at once if cached. Otherwise the result comes later via
         * didCacheRewardedVideo or didFailToLoadRewardedVideo.
         */
        override fun requestAd(): String? {
            if (isAdReady()) onAdLoaded()
            else Chartboost.cacheRewardedVideo(location)
            return null
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }

    }
}
