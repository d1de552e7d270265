package com.cleversolutions.ads

/**
 * Hears what happens to an ad that was asked to show.
 */
interface AdCallback {
    fun onShown(agent: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    /**
     * The rewarded ad was watched to its end.
     */
    fun onComplete()
    fun onClosed()
}
