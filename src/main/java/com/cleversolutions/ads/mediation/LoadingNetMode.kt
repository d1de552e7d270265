package com.cleversolutions.ads.mediation

object LoadingNetMode {
    const val Unknown = 0

    const val Default = 1

    const val SingleRequest = 2

    const val SingleCache = 3

    /**
     * Gets the strings constant of name
     * @param mode Int to convert
     * @return string name for value
     */
    fun toString(mode: Int): String = when (mode) {
        // Any other value is shown as its number, for example 7 becomes "7".
        Unknown -> "Unknown"
        Default -> "Default"
        SingleRequest -> "SingleRequest"
        SingleCache -> "SingleCache"
        else -> mode.toString()
    }
}
