package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.PlatformHandler
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.json.JSONException

/**
 * The provider will initialize main component in [initMain] and initialized by [Listener.onInitialized] event.
 * Do all network initialization work here, and prepare data.
 */
interface AdProvider {

    /**
     * Gets the settings with required data and can write mediation logs.
     */
    interface Listener {
        /**
         * Settings the provider reads while preparing and initializing its network.
         */
        val settings: AdsSettings
        val manager: MediationManager
        val platform: PlatformHandler
        /**
         * Writes to the mediation log, as described for this listener.
         */
        fun log(message: String)
        fun warning(message: String)
        /**
         * Reports the result of initMain. The message defaults to empty, so a successful call can
         * omit it.
         */
        fun onInitialized(success: Boolean, message: String = "")
        /**
         * Reports that initialization is postponed rather than finished.
         */
        fun onInitializeDelayed()
    }

    /**
     * Init the main network SDK for set
     * and call listener[onInitialized] for activities to perform logic after initialization.
     */
    @Throws(JSONException::class)
    fun initMain(listener: Listener)

    /**
     * You can override network settings here
     */
    @Throws(JSONException::class)
    fun prepareSettings(info: MediationInfo, manager: MediationManager)

    /**
     * Initialize banner ad for set
     * @return agent for that banner ad provider
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class, JSONException::class)
    fun initBanner(info: MediationInfo): AdBannerAgent

    /**
     * Initialize interstitial ad for set
     * @return agent for that interstitial ad provider
     */
    @Throws(JSONException::class)
    fun initInterstitial(info: MediationInfo): AdAgent

    /**
     * Initialize rewarded ad for set
     * @return agent for that rewarded ad provider
     */
    @Throws(JSONException::class)
    fun initRewarded(info: MediationInfo): AdAgent
}
