/*
 * Base banner agent that times how long a refreshable banner stays on screen. requestAd resets the
 * countdown from the refresh interval. showAd starts a one-second repeating tick, which pauses
 * while the parent is paused or a fullscreen ad is visible. When the countdown expires, the tick
 * reports a failed load, stops itself and calls onRefreshed. hideAd and disposeAd cancel the tick,
 * and non-refreshable agents skip all timing.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.core.internal.BannerManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob

abstract class AdBannerAgent(var refreshable: Boolean) : AdAgent() {

    var loadedSize = AdSize.Standard320x50
    var secondsLeft = -1

    private var handleVisibleDelay: CallJob? = null

    val size: AdSize
        get() = (manager as? BannerManager)?.size ?: AdSize.Default

    /**
     * Turns true once the countdown drops below zero, so a non-refreshable banner never completes.
     */
    val isCompleted: Boolean
        get() = refreshable && secondsLeft < 0

    override fun requestAd(): String? {
        if (refreshable) {
            secondsLeft = adSettings.bannerRefreshInterval
        }
        return null
    }

    open fun hideAd() {
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
    }

    override fun showAd() {
        if (refreshable) {
            // Shows the banner for at least five ticks, so secondsLeft 2 becomes 5.
            if (secondsLeft < 5) secondsLeft = 5
            handleVisibleDelay?.cancel()
            handleVisibleDelay = CallHandler.repeating(1000L) {
                val mgr = manager ?: return@repeating
                val parent = mgr.parent
                if (parent.paused || parent.isFullscreenAdVisible) return@repeating
                if (secondsLeft < 0) {
                    onAdFailedToLoad("Show Time Completed", 0.2F)
                    handleVisibleDelay?.cancel()
                    handleVisibleDelay = null
                    onRefreshed()
                }
                // Still runs on the expiring tick, so secondsLeft goes from -1 to -2.
                secondsLeft--
            }
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
        loadedSize = AdSize.Default
    }

    override fun isAdCached(): Boolean =
        view != null && super.isAdCached() && !isCompleted

    open fun onRefreshed() {}
}
