/*
 * Describes a mediation adapter through read-only properties, plus one setter for its default
 * loading mode.
 */
package com.cleversolutions.ads

/**
 * Information about a mediation adapter.
 */
interface MediationInfo {
    val lvl: Int

    val label: String

    val net: String

    val identifier: String

    val settings: String

    val isDemo: Boolean

    fun setLoadingModeDefault(mode: Int)
}
