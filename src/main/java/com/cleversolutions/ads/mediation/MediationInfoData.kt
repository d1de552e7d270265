/*
 * Holds one network's mediation entry. The identifier is the net plus an optional label, and
 * equals and hashCode compare only net and label. Settings, level, load mode and an OS blacklist
 * are carried along without affecting equality. isBlocked checks the comma-separated blacklist
 * against the platform's OS version to report whether the entry is blocked.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.PlatformHandler
import com.cleversolutions.basement.logException

/**
 * Keeps the details of the ad network.
 */
data class MediationInfoData(
    override var net: String = "",
    override var label: String = "",
    override var settings: String = "",
    override var lvl: Int = 0,
    var load_mode: Int = LoadingNetMode.SingleRequest,
    var blacklist_os: String = ""
) : MediationInfo {

    companion object {
        const val demoId = "DEMO"
    }

    /**
     * For example, net "X" with label "b" gives "X_b", and an empty label gives "X".
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    override fun setLoadingModeDefault(mode: Int) {
        // Replaces only Unknown or SingleRequest, so an explicit Default or SingleCache is kept.
        if (load_mode == LoadingNetMode.Unknown || load_mode == LoadingNetMode.SingleRequest) load_mode = mode
    }

    override val isDemo: Boolean get() = settings == demoId

    override fun toString(): String =
        if (settings.isEmpty()) "$identifier with no data" else "$identifier with $settings"

    override fun equals(other: Any?): Boolean {
        if (other !is MediationInfoData) return false
        return net == other.net && label == other.label
    }

    override fun hashCode(): Int {
        // Only the fields that equals compares.
        var result = net.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    /**
     * Checks the mediation data for limitation by OS version
     * @return Boolean: returns true value for blocked mediation data and network
     */
    fun isBlocked(platform: PlatformHandler): Boolean {
        try {
            if (blacklist_os.isNotEmpty()) {
                val osVer = platform.osVersion
                val osStr = platform.osVersionString
                // Each entry is ">N" (block above N), "<N" (block below N) or an exact version,
                // and blank entries are skipped.
                for (limitStr in blacklist_os.split(',')) {
                    val limit = limitStr.trim(' ')
                    if (limit.isEmpty()) continue
                    val compareMode: Int
                    val aim = when (limit[0]) {
                        '>' -> {
                            compareMode = 1
                            limit.substring(1)
                        }
                        '<' -> {
                            compareMode = -1
                            limit.substring(1)
                        }
                        else -> {
                            compareMode = 0
                            // An exact entry first matches the version string verbatim, then falls
                            // through to a numeric equality check.
                            if (limit == osStr) return true
                            limit
                        }
                    }
                    try {
                        // With osVer 10 and entry ">9", compareTo is positive and equals
                        // compareMode 1, so the entry blocks. With "<9" the same result does not
                        // equal -1, so it does not block.
                        if (osVer.compareTo(aim.toFloat()) == compareMode) return true
                    } catch (e: Throwable) {
                        // An unparsable number skips only that entry, and it is logged only in
                        // debug builds.
                        if (Debug.isDebugBuild) logException(e, null, "Parse $aim")
                    }
                }
            }
        } catch (e: Throwable) {
            // Any other failure while reading the blacklist is logged, and the entry counts as not
            // blocked.
            logException(e, null, "blacklist OS")
        }
        return false
    }
}
