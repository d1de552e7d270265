/*
 * Holds global settings and shared content state for target ads, and passes cache preparation and
 * lookup to the ContentManager kept in contentData. initialize loads content but does not store it
 * here. Within this object, contentData is assigned only when addOnAdAppCreated has to load data
 * itself. Until then, prepareCache throws and findCache reports an initialization error. The
 * object also builds analytics events and UTM medium strings, writes debug logs and turns result
 * codes into text.
 */
package com.cleversolutions.ads.targetad

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.AnalyticsManager
import java.io.File

object TargetAdManager {

    const val logTag = "TargetAds"
    const val analyticEvent = "PSVTargetAd"

    const val defaultInterstitialDelayCloseSeconds = 5
    const val defaultRewardedDelayCloseSeconds = 60
    const val defaultRewardedPlayableDelayCloseSeconds = 15

    /**
     * Debug mode Target ads.
     * Enables debug logging.
     */
    var debugMode = false

    /**
     * Timer value in seconds after which user can close interstitial ad
     */
    var delayInterstitialCloseSeconds = defaultInterstitialDelayCloseSeconds

    /**
     * Timer value in seconds after which user can close rewarded video
     */
    var delayRewardedCloseSeconds = defaultRewardedDelayCloseSeconds

    /**
     * Timer value in seconds after which user can close rewarded playable ad
     */
    var delayRewardedPlayableCloseSeconds = defaultRewardedPlayableDelayCloseSeconds

    /**
     * Null until loaded content is stored. While it is null, prepareCache throws TargetAdExeption
     * and findCache returns "Initialization was not called".
     */
    internal var contentData: ContentManager? = null

    fun initialize(complete: () -> Unit) {
        ContentManager.loadData {
            complete()
        }
    }

    /**
     * If content is already stored, the callback is added at once. Otherwise loading starts, and
     * when content arrives the callback is registered and that content is stored in contentData.
     */
    internal fun addOnAdAppCreated(callback: (AdApp) -> Unit) {
        val event = contentData?.onAdAppCreatedEvent
        if (event != null) {
            event.add(callback)
        } else {
            ContentManager.loadData { content ->
                content.onAdAppCreatedEvent.add(callback)
                this@TargetAdManager.contentData = content
            }
        }
    }

    internal fun removeOnAdAppCreated(callback: (AdApp) -> Unit) {
        contentData?.onAdAppCreatedEvent?.remove(callback)
    }

    /**
     * Empty aliases and "any" kits are skipped, so neither creates an app record or touches hit
     * counters.
     */
    internal fun prepareCache(kit: TargetAdKit, type: AdType) {
        if (kit.alias.isEmpty() || kit.isAny()) return
        prepareApp(contentData
                ?: throw TargetAdExeption("Initialization was not called"), kit, type)
    }

    /**
     * Uses the app matching the kit, or adds one when none matches. If addApp's first element is
     * also null, nothing changes. For Small, Interstitial and Rewarded, a negative hit counter is
     * raised to 0, while other ad types leave all counters as they are.
     */
    private fun prepareApp(content: ContentManager, kit: TargetAdKit, adType: AdType) {
        var app = content.selectApp(kit)
        if (app == null)
            app = content.addApp(kit).first
        if (app != null) {
            app.kit = kit
            when (adType) {
                AdType.Small -> {
                    if (app.hitsBanner < 0)
                        app.hitsBanner = 0
                }
                AdType.Interstitial -> {
                    if (app.hitsInter < 0)
                        app.hitsInter = 0
                }
                AdType.Rewarded -> {
                    if (app.hitsReward < 0)
                        app.hitsReward = 0
                }
                else -> {
                }
            }
        }
    }

    /**
     * Returns either an app or an error message. An empty alias returns "Empty alias" directly.
     * For an "any" kit, a null next app falls through the elvis operator. A null from find, or a
     * null contentData, falls through the same way. Each of these cases yields "Initialization was
     * not called".
     */
    internal fun findCache(kit: TargetAdKit, type: AdType, content: Int): Pair<AdApp?, String?> {
        return when {
            kit.alias.isEmpty() -> {
                return null to "Empty alias"
            }
            kit.isAny() -> {
                log("Find next valid app")
                val next = contentData?.getNextReadyApp(type, content)
                if (next != null)
                    next to null
                else null
            }
            else -> {
                log("Find valid cache app ${kit.alias}")
                contentData?.find(type, content, kit)
            }
        } ?: null to "Initialization was not called"
    }

    internal fun analyticsLog(modelName: String, type: String, state: String, content: String? = null) {
        val map = mutableMapOf<String, Any>("model" to modelName, "ad" to type, "state" to state)
        // The content key is added only for a non-null, non-empty value.
        if (!content.isNullOrEmpty())
            map["content"] = content
        AnalyticsManager.log(analyticEvent, map)
    }

    /**
     * For example, model "abc", type Interstitial and suffix "x" give "psv_abc_I_x". Types not
     * listed use "_U".
     */
    internal fun getUTMMedium(model: String, type: AdType, suffix: String): String {
        val char: String = when (type) {
            AdType.Small -> "_B"
            AdType.Interstitial -> "_I"
            AdType.Rewarded -> "_R"
            AdType.Native -> "_N"
            else -> "_U"
        }
        return "psv_$model${char}_$suffix"
    }

    /**
     * Null when CAS.weakActivity or its context is unavailable.
     */
    internal fun getTemporaryCachePath(): File? = CAS.weakActivity?.context?.cacheDir

    internal fun log(message: String) {
        if (debugMode)
            Log.d(logTag, message)
    }

    internal fun warning(message: String) {
        Log.w(logTag, message)
    }

    /**
     * Every code except the three listed, including CODE_NO_FILL, maps to "No Fill".
     */
    fun codeToString(code: Int): String = when (code) {
        CODE_OK -> "OK"
        CODE_INTERNAL_ERROR -> "Internal error"
        CODE_NETWORK_ERROR -> "Network error"
        else -> "No Fill"
    }

    const val CODE_OK = -1
    const val CODE_INTERNAL_ERROR = 0
    const val CODE_NETWORK_ERROR = 2
    const val CODE_NO_FILL = 3
}
