/*
 * Runs ad mediation for full-screen ads on top of AdBaseManager. updateStatus classifies the agent
 * at each stack index as skipped, waiting, loading or cached, and starts a request for an idle
 * agent that holds no cached ad. show picks the first agent in status order that is Idle and has
 * an ad cached, optionally only from one network. It records that agent's index in activeIndex and
 * displays the ad on the main thread. activeIndex also serves as the visibility flag, so it is
 * reset to -1 before each search and when the active agent fails to load.
 */
package com.cleversolutions.ads.core.internal

import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.CallHandler

/**
 * Base manager class with one ad type for usage:
 *
 * [AdType.Interstitial][com.cleversolutions.ads.AdType.Interstitial]
 *
 * [AdType.Rewarded][com.cleversolutions.ads.AdType.Rewarded]
 */
@Keep
@Suppress("unused", "MemberVisibilityCanBePrivate")
open class InterstitialManager internal constructor(
    type: AdType,
    settings: IntArray,
    allProviders: Array<MediationInfoData?>,
    parent: MediationManager,
    source: AdBaseManager?
) : AdBaseManager(type, settings, allProviders, parent, source) {

    @Keep
    constructor(type: AdType, parent: MediationManager)
            : this(type, IntArray(0), emptyArray(), parent, null)

    @Keep
    constructor(parent: MediationManager) : this(AdType.Interstitial, parent)

    internal constructor(
        settings: IntArray,
        allProviders: Array<MediationInfoData?>,
        parent: MediationManager,
        source: AdBaseManager?
    ) : this(AdType.Interstitial, settings, allProviders, parent, source)

    /**
     * A missing handler counts as skipped. Error and Timeout also count as skipped and
     * additionally set isWaiting on the stack.
     */
    override fun updateStatus(stack: StackInfo) {
        val handler = status[stack.index]
        if (handler == null) {
            stack.skipped++
            return
        }
        when (handler.currStatus) {
            AdStatus.Error,
            AdStatus.Timeout -> {
                stack.skipped++
                stack.isWaiting = true
            }

            AdStatus.Loading -> stack.setLoading(false, false)

            AdStatus.Cached -> stack.setLoading(true, false)

            // For FirstStart or Idle, an already cached ad is reported as loaded, and onAdLoaded
            // fires only on first start. Otherwise a request is attempted. Only when neither
            // happens does the entry count as skipped; for example, an Idle agent whose
            // tryRequestAd returns false falls through to skipped++.
            AdStatus.FirstStart,
            AdStatus.Idle -> {
                try {
                    val firstStart = handler.currStatus == AdStatus.FirstStart
                    if (handler.isAdCached()) {
                        stack.setLoading(true, false)
                        if (firstStart) handler.onAdLoaded()
                        return
                    }
                    if (handler.tryRequestAd()) {
                        stack.setLoading(false, firstStart)
                        return
                    }
                } catch (t: Throwable) {
                    // An exception from the agent is logged with its index. The agent gets
                    // setErrorState(120000) and keeps the exception message, and the entry is then
                    // skipped.
                    exception(t, stack.index)
                    handler.setErrorState(120000)
                    handler.message = t.message
                }
                stack.skipped++
            }

            else -> stack.skipped++
        }
    }

    /**
     * activeCallback is stored before any check so every failure path can report through it. The
     * guards fail fast on an empty mediation list, a disabled manager or an ad that is already
     * visible.
     */
    override fun show(callback: AdCallback?, network: AdNetwork?) {
        activeCallback = callback
        if (status.isEmpty()) {
            val message = "Show Failed. Mediation list is empty"
            log(message)
            onShowFailedCallback(message)
            return
        }
        if (!enabled) {
            val message = "You try show ${type.name} but manager is disabled!"
            log(message)
            onShowFailedCallback(message)
            return
        }
        if (isVisible()) {
            val message = "${type.name} ad already displayed"
            log(message)
            onShowFailedCallback(message)
            return
        }

        // Ensures the No Fill check below sees a negative index unless this search selects an
        // agent.
        activeIndex = -1
        val anyNetwork = network == null
        // Searching first cached ad
        for (index in status.indices) {
            val handler = status[index] ?: continue
            // Check mediation network target
            if (!anyNetwork && handler.network != network) continue
            // Only agents that are Idle and report isAdCached qualify; a cached agent in any other
            // status is passed over.
            if (handler.currStatus != AdStatus.Idle || !handler.isAdCached()) continue

            val timeInSec = handler.lastResponseTime
            log("Try show. Response seconds: $timeInSec", index)
            analyticsLog("TryShow", index, timeInSec)
            // activeIndex is set before the main-thread block runs, so isVisible becomes true at
            // once and a second show is rejected.
            activeIndex = index
            CallHandler.main {
                try {
                    // Readiness is checked again at display time on the main thread. If it is
                    // false, the show fails with Invalid cache and -1.
                    if (handler.isAdReady())
                        handler.tryShowAd()
                    else
                        onShowFailed("Invalid cache", -1, network)

                } catch (t: Throwable) {
                    exception(t, index)
                    onShowFailed("show failed:" + t.message, 120000, network)
                }
            }
            // Only the first matching agent is shown.
            break
        }
        // On No Fill, the ShowFailed analytics event is sent only when a specific network was
        // requested, and the callback is cleared after use.
        if (activeIndex < 0) {
            log("show $network Failed. No Fill")
            if (!anyNetwork)
                analyticsLog("ShowFailed", -1)
            activeCallback?.onShowFailed("No Fill")
            activeCallback = null
        }
    }

    /**
     * True from the moment show selects an agent until activeIndex is set back to -1.
     */
    override fun isVisible() = activeIndex > -1

    /**
     * Any ad still held at this index is disposed before a new request for it.
     */
    override fun beforeRequest(index: Int) {
        safeDisposeAd(index)
        log("Request", index)
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // Visibility is cleared only when the failing agent is the one selected for showing.
        if (activeIndex == handler.index)
            activeIndex = -1
    }

    override fun onShown(handler: AdAgent) {
        super.onShown(handler)
        analyticsLog("Shown", handler.index)
    }

    override fun onClosed(handler: AdAgent?) {
        super.onClosed(handler)
        handler?.let { analyticsLog("Closed", it.index) }
    }
}
