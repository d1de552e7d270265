package com.cleversolutions.basement

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.core.AdsSettingsData
import com.cleversolutions.ads.mediation.AdProvider
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Platform services used by shared code.
 */
interface PlatformHandler {

    /**
     * Get os version
     */
    val osVersion: Float

    /**
     * Get os version string
     */
    val osVersionString: String

    /**
     * Current system reachability.
     */
    val internetReachability: Boolean

    /**
     * Current system language.
     */
    val systemLanguage: String?

    val alias: String?

    /**
     * Get current platform.
     */
    val platform: RuntimePlatform
    /**
     * Listeners told when the application pauses; the same listener is only registered once.
     */
    val pauseListeners: Event<ApplicationPauseListener>

    /**
     * Logging analytics event.
     */
    fun analyticsLog(eventName: String, map: Map<String, Any>)

    /**
     * Getting JSON settings parsed to [AdsSettingsData] from resources.
     */
    fun getSettingsInResources(): AdsSettingsData?

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun downloadSettingsJson(url: String, complete: (json: String?) -> Unit)
    /**
     * Callers must handle a null result.
     */
    fun createSettingsFromJson(json: String): AdsSettingsData?

    /**
     * Getting ad network provider for [net].
     */
    fun createAdProvider(net: AdNetwork): AdProvider?

    /**
     * Opening an application store for [alias].
     */
    fun openMarket(
        alias: String,
        utm_source: String? = null,
        utm_medium: String? = null,
        utm_campaign: String? = null
    )
}
