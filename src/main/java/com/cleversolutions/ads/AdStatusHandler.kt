package com.cleversolutions.ads

import com.cleversolutions.ads.core.AdStatus

/**
 * The state of one network's ad in the waterfall of an ad type.
 */
interface AdStatusHandler {
    val network: AdNetwork
    val status: AdStatus
    val error: String
    val identifier: String
    val loadingMode: String
    val adType: AdType
    val adSettings: AdsSettings
    val versionInfo: String
    /**
     * The network's ad object; for banners the View that is shown.
     */
    val view: Any?

    fun isAdCached(): Boolean

    /**
     * Ignores the network in the waterfall, or takes it back.
     */
    fun toggleIgnoreMode()
}
