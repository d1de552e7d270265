package com.cleversolutions.ads

/**
 * Maximum content rating of ads; the names are sent to the networks as they are.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
