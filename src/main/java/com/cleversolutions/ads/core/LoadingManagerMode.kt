/*
 * Enumerates five loading modes, from FastestRequests to HighestPerformance.
 */
package com.cleversolutions.ads.core

enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighePerformance,
    HighestPerformance
}
