/*
 * Specializes InterstitialManager for rewarded ads by fixing the type to AdType.Rewarded. After
 * the base class handles completion, it sends a Reward analytics event with the agent's index.
 */
package com.cleversolutions.ads.core.internal

import androidx.annotation.Keep
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationInfoData

/**
 * Manager class with one ad type for usage:
 *
 * [AdType.Rewarded][com.cleversolutions.ads.AdType.Rewarded]
 */
@Keep
@Suppress("unused", "MemberVisibilityCanBePrivate")
class RewardedManager internal constructor(
    settings: IntArray,
    allProviders: Array<MediationInfoData?>,
    parent: MediationManager,
    source: AdBaseManager?
) : InterstitialManager(AdType.Rewarded, settings, allProviders, parent, source) {

    /**
     * Public entry point that starts with no settings, no providers and no source manager.
     */
    @Keep
    constructor(parent: MediationManager) : this(IntArray(0), emptyArray(), parent, null)

    override fun onCompleted(handler: AdAgent) {
        super.onCompleted(handler)
        analyticsLog("Reward", handler.index)
    }
}
