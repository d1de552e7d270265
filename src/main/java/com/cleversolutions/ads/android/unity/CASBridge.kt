/*
 * Entry point called from Unity. Constructing it configures the ad SDK for the Unity platform and
 * initializes a mediation manager on the current Unity activity, which the other methods and
 * CASBanner then use. Ad types cross the boundary as integer ordinals of AdType, looked up in a
 * cached array, so an out-of-range type throws.
 */
package com.cleversolutions.ads.android.unity

import android.annotation.SuppressLint
import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.core.AdStatusListener

class CASBridge @SuppressLint("MissingPermission") constructor(
    appID: String?,
    adTypeFlags: Int,
    unityVersion: String
) {

    internal val manager: MediationManager
    companion object {
        /**
         * Cached once, so each call indexes this array instead of rebuilding it with values().
         */
        private val adTypes = AdType.values()
        @get:SuppressLint("PrivateApi")
        internal val unityActivity: Activity
            get() = Class
                .forName("com.unity3d.player.UnityPlayer")
                .getField("currentActivity")
                .get(null) as Activity
    }

    init {
        CAS.settings.pluginPlatformName = AdsSettings.UNITY_PLATFORM
        CAS.settings.pluginPlatformVersion = unityVersion
        // Platform name, version and the consent flag are all assigned before CAS.initialize runs.
        CAS.settings.isWaitConsentToInitialize = true
        manager = CAS.initialize(unityActivity, appID, null, adTypeFlags)
    }

    fun show(type: Int, callback: AdCallback?) {
        manager.show(adTypes[type], callback, null)
    }

    fun isAdReady(type: Int): Boolean {
        return manager.isAdReady(adTypes[type])
    }

    fun getLastActiveMediation(type: Int): String {
        return manager.getLastActiveMediation(adTypes[type])
    }

    fun getEnabledAdTypes(): Int {
        return manager.enabledAdTypes
    }

    fun isEnabled(type: Int): Boolean {
        return manager.isEnabled(adTypes[type])
    }

    fun enableAd(type: Int, enable: Boolean) {
        manager.setEnabled(adTypes[type], enable)
    }

    fun getMediationStatus(type: Int): List<AdStatusHandler> {
        return manager.getMediationStatus(adTypes[type])
    }

    fun getMediationOrder(type: Int): List<MediationInfo> {
        return manager.getMediationOrder(adTypes[type])
    }

    fun addStatusChangedListener(listener: AdStatusListener) {
        manager.onStatusChanged.add(listener)
    }

}
