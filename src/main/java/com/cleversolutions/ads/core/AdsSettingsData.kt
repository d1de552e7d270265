/*
 * Holds mediation settings: a provider list, and for each ad format an order array of indexes into
 * that list, plus network app IDs. buildRemoteUrl forms the query that fetches such settings.
 * overwrite merges a second copy into this one, and both it and addTargetAdToEnd can append an
 * Endless PSVTarget provider whose index goes to the end of each non-empty order.
 */
package com.cleversolutions.ads.core

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.RuntimePlatform
import com.cleversolutions.basement.toMD5Hash
import java.security.NoSuchAlgorithmException

class AdsSettingsData(
    var Banner: IntArray = intArrayOf(),
    var Interstitial: IntArray = intArrayOf(),
    var Rewarded: IntArray = intArrayOf(),
    var providers: Array<MediationInfoData?> = emptyArray(),
    var Location: String = "",
    var admob_app_id: String? = null,
    var applovin_app_id: String? = null,
    var ironsource_app_id: String? = null,
    var target_ad_root: String? = null
) {
    companion object {

        @Throws(NoSuchAlgorithmException::class)
        fun buildRemoteUrl(
            location: String?,
            platform: RuntimePlatform,
            appID: String,
            lang: String
        ): String {
            // Platform code used in both the query and the hash: 0 for Android, 1 for iOS.
            val net = when (platform) {
                RuntimePlatform.Android -> "0"
                RuntimePlatform.IOS -> "1"
            }
            // Thrown before any hashing, so an empty app ID yields no URL.
            if (appID.isEmpty()) throw Exception("AppID is empty")
            // The hash is the MD5 of appID, then the platform code, then a fixed salt.
            // The server is the system property cas.settings.server, by default the SDK's own.
            var url =
                "${System.getProperty("cas.settings.server", "https://cas-config.example")}/Scr/cas.php?platform=$net&bundle=$appID&hash=${
                    toMD5Hash(
                        appID + net + "<HASH_SALT>"
                    )
                }&lang=$lang"
            // The country parameter is left out when location is null or empty.
            if (!location.isNullOrEmpty()) url += "&country=$location"
            return url
        }
    }

    internal fun addTargetAdToEnd() {
        val targetNet = AdNetwork.PSVTarget.name
        val targetData = MediationInfoData(targetNet, "Endless", "")
        var hasTargetAdRoot = false
        // Returns early if an Endless PSVTarget is already present; appends one only if some other
        // PSVTarget provider exists.
        providers.forEach {
            if (it?.net == targetNet) {
                if (it.label == targetData.label) {
                    // Endless target ad is already present
                    return
                }
                hasTargetAdRoot = true
            }
        }
        if (hasTargetAdRoot) {
            providers = providers.plus(targetData)
            // The new provider's index is providers.size - 1. With three providers before, it
            // becomes 3 and is added to each non-empty order; empty orders stay empty.
            if (Banner.isNotEmpty()) Banner = Banner.plus(providers.size - 1)
            if (Interstitial.isNotEmpty()) Interstitial =
                Interstitial.plus(providers.size - 1)
            if (Rewarded.isNotEmpty()) Rewarded = Rewarded.plus(providers.size - 1)
        }
    }

    internal fun overwrite(data: AdsSettingsData?, overwriteOrderIfEmpty: Boolean) {
        val targetNet = AdNetwork.PSVTarget.name
        val targetData = MediationInfoData(targetNet, "Endless", "")
        var hasTargetAd = false
        if (data != null) {
            // With no providers of its own and overwriteOrderIfEmpty false, only the app IDs are
            // copied. Otherwise the provider list and all three orders are taken from data.
            if (providers.isEmpty()) {
                if (!overwriteOrderIfEmpty) {
                    overwriteAdditional(data)
                    return
                }
                providers = if (data.providers.isEmpty()) emptyArray() else data.providers
                Banner = if (data.Banner.isEmpty()) intArrayOf() else data.Banner
                Interstitial = if (data.Interstitial.isEmpty()) intArrayOf() else data.Interstitial
                Rewarded = if (data.Rewarded.isEmpty()) intArrayOf() else data.Rewarded
            } else if (data.providers.isNotEmpty()) {
                // Fills missing settings on its own providers from equal ones in data, compared
                // with ==, and notes whether an Endless PSVTarget is already present.
                providers.forEach {
                    if (it != null && it.settings.isEmpty()) {
                        // Provider without settings: take them from the equal provider in data
                        for (dataItem in data.providers) {
                            if (it == dataItem) {
                                it.settings = dataItem.settings
                            }
                        }
                    }
                    if (!hasTargetAd && it == targetData) hasTargetAd = true
                }

                if (data.Banner.isEmpty()) Banner = data.Banner
                if (data.Interstitial.isEmpty()) Interstitial = data.Interstitial
                if (data.Rewarded.isEmpty()) Rewarded = data.Rewarded
            }
        }
        // Also reached when data is null or either provider list is empty; addTargetAdToEnd then
        // decides for itself whether to append.
        if (!hasTargetAd) {
            addTargetAdToEnd()
        }
        overwriteAdditional(data)
    }

    private fun overwriteAdditional(data: AdsSettingsData?) {
        // App IDs are filled only where this copy's value is null or empty.
        data ?: return
        if (admob_app_id.isNullOrEmpty()) admob_app_id = data.admob_app_id
        if (applovin_app_id.isNullOrEmpty()) applovin_app_id = data.applovin_app_id
        if (ironsource_app_id.isNullOrEmpty()) ironsource_app_id = data.ironsource_app_id
    }
}
