package com.cleversolutions.ads

/**
 * Hears each load of an ad type in the waterfall.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String?)
}
