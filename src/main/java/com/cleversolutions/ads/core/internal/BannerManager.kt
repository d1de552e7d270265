/*
 * Shows banner ads on top of AdBaseManager, keeping one loaded agent on screen at the requested
 * size. show and hide set the visible flag and target network. updateVisible then runs on the main
 * thread: it picks the first idle, ready agent of the right size, hides the one shown before and
 * reports the result to the listener. Load results can start a delayed update, so a shown banner
 * stays up at least five seconds before it is swapped. activeIndex, visible, targetNetwork,
 * lastShownTimestamp and the pending delayed job are shared by all these paths.
 */
package com.cleversolutions.ads.core.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.logException
import com.cleversolutions.basement.currentTimeMillis

internal class BannerManager : AdBaseManager {

    companion object {
        /**
         * Milliseconds a shown banner stays before a delayed update may replace it.
         */
        private const val minimum_visible_time = 5000L
    }

    var size = AdSize.Standard320x50
    /**
     * Set when tryShowAd succeeds. cancelDelayedUpdateVisible resets it to 0, which makes the next
     * computed delay negative, so the update runs at once.
     */
    private var lastShownTimestamp: Long = 0
    /**
     * When non-null, an update is already scheduled and delayedUpdateVisible adds no second one.
     */
    private var updateVisibleDelayed: CallJob? = null
    private var visible = false
    /**
     * Null lets any network's agent be chosen.
     */
    private var targetNetwork: AdNetwork? = null

    override fun isVisible() = visible

    constructor(parent: MediationManager) : super(AdType.Small, IntArray(0), emptyArray(), parent, null) {
        size = AdSize.Standard320x50
    }

    constructor(
        settings: IntArray,
        allProviders: Array<MediationInfoData?>,
        parent: MediationManager,
        source: BannerManager?
    ) : super(AdType.Small, settings, allProviders, parent, source) {
        // With no agents the default size is kept, even when a source manager is given.
        if (status.isEmpty()) {
            size = AdSize.Standard320x50
        } else if (source == null) {
            size = AdSize.Standard320x50
        } else {
            size = source.size
            lastShownTimestamp = source.lastShownTimestamp
            visible = source.visible
            targetNetwork = source.targetNetwork
        }
    }

    override fun onDisable(message: String) {
        // The listener is told the show failed only when an agent is actually on screen.
        if (enabled && activeIndex > -1) {
            (status[activeIndex] as? AdBannerAgent)?.hideAd()
            onShowFailedCallback("Ad is disabled")
        }
        super.onDisable(message)
    }

    /**
     * A banner cached at an older size counts as not ready, so the stack treats it as needing a
     * new load.
     */
    override fun isReady(providerIndex: Int): Boolean {
        if (!super.isReady(providerIndex)) return false
        return (status[providerIndex] as? AdBannerAgent)?.let {
            it.loadedSize == size
        } == true
    }

    /**
     * Every path that does not return ends by counting the agent as skipped, including failed
     * retries and thrown errors.
     */
    override fun updateStatus(stack: StackInfo) {
        (status[stack.index] as? AdBannerAgent)?.let { banner ->
            val wrongSize = banner.loadedSize != size
            val isFirstStart = banner.currStatus == AdStatus.FirstStart
            // A banner loaded with another size is requested again unless it has failed
            val shouldRetry = if (wrongSize) {
                when (banner.currStatus) {
                    AdStatus.Timeout,
                    AdStatus.Loading,
                    AdStatus.Cached,
                    AdStatus.Idle,
                    AdStatus.FirstStart -> true
                    else -> false
                }
            } else {
                // At the right size, Error and Timeout wait instead of retrying, while Loading and
                // Cached only report their state.
                when (banner.currStatus) {
                    AdStatus.Error,
                    AdStatus.Timeout -> {
                        stack.isWaiting = true
                        false
                    }
                    AdStatus.Loading -> {
                        stack.setLoading(ready = false, firstLoad = false)
                        return
                    }
                    AdStatus.Cached -> {
                        stack.setLoading(ready = true, firstLoad = false)
                        return
                    }
                    AdStatus.Idle,
                    AdStatus.FirstStart -> true
                    else -> false
                }
            }
            if (shouldRetry) try {
                // Only a right-sized banner may reuse its cache. A wrong-sized one always requests
                // a new load.
                if (!wrongSize) {
                    if (banner.isAdCached()) {
                        stack.setLoading(ready = true, firstLoad = false)
                        // A banner that already holds an ad at first start reports a load so the
                        // base class sees it.
                        if (isFirstStart) banner.onAdLoaded()
                        return
                    }
                }
                if (banner.tryRequestAd()) {
                    stack.setLoading(ready = false, firstLoad = false)
                    return
                }
            } catch (error: Throwable) {
                exception(error, stack.index)
                // A thrown request error parks the agent in an error state for 120000 ms, two
                // minutes.
                banner.setErrorState(120000L)
                banner.message = error.message
            }
            stack.skipped++
        }
    }

    override fun beforeRequest(index: Int) {
        log("Request Size" + size, index)
    }

    override fun show(callback: AdCallback?, network: AdNetwork?) {
        log("BannerManager.Show")
        val isNewListener = activeCallback != callback
        // A repeat call with the same callback while a banner is shown does nothing. A new
        // callback first closes the previous listener.
        if (!isNewListener && visible && activeIndex >= 0) return
        log("BannerManager.Show validate")
        if (isNewListener && visible) activeCallback?.onClosed()
        activeCallback = callback
        targetNetwork = network
        visible = true
        // The network is matched by name here. If nothing matches, selection goes through the
        // delayed path, which honours the minimum visible time.
        if (activeIndex > -1 && (network == null ||
                    mediationInfos[activeIndex].net == network.name)
        ) {
            // Update Immediately
            CallHandler.main {
                onShownCurrent()
            }
        } else {
            // Update delayed
            delayedUpdateVisible()
        }
    }

    /**
     * Always returns true, even when nothing was visible.
     */
    fun hide(): Boolean {
        log("BannerManager.hide")
        if (visible) {
            log("BannerManager.hide validate")
            visible = false
            // Hide Now
            updateVisible()
        }
        return true
    }

    private fun updateVisible() {
        log("BannerManager.updateVisible " + enabled)
        if (!enabled) return
        CallHandler.main {
            log("BannerManager.updateVisible main Thread " + enabled)
            if (!enabled) return@main
            cancelDelayedUpdateVisible()
            // The previous index is kept so that only the agent that was on screen gets hideAd,
            // and tryShowAd runs only when the choice changes.
            val prevActiveIndex = activeIndex
            activeIndex = -1
            val isAnyNetwork = targetNetwork == null
            for (agent in status) {
                if (agent == null || agent !is AdBannerAgent) continue
                try {
                    // targetNetwork is compared by reference. Once activeIndex is set, every later
                    // agent falls into the hide branch.
                    if (visible && activeIndex < 0 && agent.currStatus == AdStatus.Idle
                        && (isAnyNetwork || targetNetwork === agent.network) && agent.loadedSize == size && agent.isAdReady()
                    ) {
                        activeIndex = agent.index
                    } else {
                        if (prevActiveIndex == agent.index) {
                            log("Hidden", agent.index)
                            try {
                                agent.hideAd()
                            } catch (error: Throwable) {
                                error.logException(tag = agent.identifier)
                            }
                        }
                    }
                } catch (error: Exception) {
                    // A failing agent is put in error for two minutes. Clearing activeIndex lets a
                    // later agent in the loop be chosen.
                    exception(error, agent.index)
                    agent.message = "show failed:" + error.message
                    agent.setErrorState(120000L)
                    startHandlerIntervals()
                    if (activeIndex == agent.index) {
                        activeIndex = -1
                    }
                }
            }
            if (activeIndex > -1) {
                // If the same agent is still chosen, it is not shown again, but the listener is
                // still notified.
                if (prevActiveIndex != activeIndex) try {
                    status[activeIndex]!!.tryShowAd()
                    lastShownTimestamp = currentTimeMillis()
                } catch (error: Exception) {
                    exception(error, activeIndex)
                    cancelDelayedUpdateVisible()
                    onShowFailed("show failed:" + error.message, 120000L, targetNetwork)
                    return@main
                }
                onShownCurrent()
            } else if (visible) {
                log("Show ${targetNetwork ?: ""} Failed. No Fill")
                onShowFailedCallback("No Fil")
            } else {
                if (prevActiveIndex == -1) log("Hidden", prevActiveIndex)
                activeCallback?.onClosed()
                activeCallback = null
            }
        }
    }

    override fun onShowFailed(error: String, delay: Long, network: AdNetwork?) {
        // A pending delayed update is dropped so it cannot show an ad after the failure.
        cancelDelayedUpdateVisible()
        super.onShowFailed(error, delay, network)
    }

    private fun onShownCurrent() {
        // Needs activeIndex to be at least 0 on entry.
        val handler = status[activeIndex]
        if (handler == null) onShowFailedCallback("Internal error")
        else onShown(handler)
    }

    fun updateSize(adSize: AdSize) {
        // Default maps to Standard320x50, and asking for the current size is a no-op.
        val resultSize = if (adSize == AdSize.Default) {
            AdSize.Standard320x50
        } else adSize
        if (size == resultSize) return
        size = resultSize
        try {
            if (activeIndex > -1) {
                (status[activeIndex] as? AdBannerAgent)?.let { agent ->
                    CallHandler.main {
                        agent.hideAd()
                    }
                }
            }
        } catch (error: Exception) {
            exception(error, activeIndex)
        }
        // Clearing the active index makes the next updateVisible treat every agent as a new
        // choice, and updateStack starts loads at the new size.
        activeIndex = -1
        cancelDelayedUpdateVisible()
        CallHandler.self {
            updateVisible()
            updateStack()
        }
    }

    override fun onLoaded(handler: AdAgent) {
        super.onLoaded(handler)
        // A new load replaces the shown banner only if none is shown or it comes earlier in the
        // order. The swap still waits out the minimum visible time.
        if (visible && (activeIndex < 0 || activeIndex > handler.index)) delayedUpdateVisible()
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // If the shown banner fails, a replacement is chosen at once, with no delay.
        if (activeIndex == handler.index) updateVisible()
    }

    private fun cancelDelayedUpdateVisible() {
        updateVisibleDelayed?.cancel()
        updateVisibleDelayed = null
        lastShownTimestamp = 0
    }

    private fun delayedUpdateVisible() {
        updateVisibleDelayed ?: run {
            // Example: shown at 10000 ms, a load at 12000 ms gives 10000 - 12000 + 5000 = 3000 ms
            // of delay. After a reset to 0, the delay is negative and the update runs immediately.
            val delay = lastShownTimestamp - currentTimeMillis() + minimum_visible_time
            if (delay > 0) updateVisibleDelayed = CallHandler.delay(delay) {
                updateVisible()
            }
            else updateVisible()
        }
    }
}
