package com.cleversolutions.ads

/**
 * Ad formats; the ordinals are the ad type ints of the Unity bridge.
 */
enum class AdType {
    Small,
    Interstitial,
    Rewarded,
    Native,
    None;

    /**
     * The flag of this type for [MediationManager.enableAdTypes]: 1, 2, 4 and 8, and 0 for None.
     */
    fun toFlag(): Int = if (this == None) 0 else 1 shl ordinal
}
