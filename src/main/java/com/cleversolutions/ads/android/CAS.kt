package com.cleversolutions.ads.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.AndroidPlatform
import com.cleversolutions.basement.AndroidPrefs
import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.WeakActivity
import kotlin.jvm.JvmOverloads

/**
 * Android extension for CAS.
 */
object CAS {

    /**
     * Global mediation manager created by the last initialization.
     */
    var manager: MediationManager? = null
        private set
    @SuppressLint("StaticFieldLeak")
    internal var weakActivity: WeakActivity? = null
    internal val pauseListeners = Event<ApplicationPauseListener>()

    /**
     * Parameters for mediation settings.
     */
    val settings = AdsSettings()

    /**
     * Before initialization the getter returns AdSize.Default and the setter only logs an error,
     * so the assigned size is lost.
     */
    var bannerSize: AdSize get() = manager?.bannerSize ?: AdSize.Default
        set(value) = manager?.let { it.bannerSize = value }
                ?: Debug.logError("Before using functions, call initialization")

    /**
     * Initializes the mediation manager.
     *
     * @param activity current activity
     * @param appID application identifier, may be null
     * @param settings Optional parameter. If null will use global settings [CAS.settings].
     * @param adTypeFlags flags of the ad types to enable
     * @return the initialized MediationManager
     */
    @JvmOverloads
    @RequiresPermission(
        allOf = [
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE
        ]
    )
    fun initialize(
        activity: Activity,
        appID: String? = null,
        settings: AdsSettings? = null,
        @AdTypesDef adTypeFlags: Int = 15
    ): MediationManager {
        // Reuses the existing holder instead of replacing it, so earlier references to
        // weakActivity see the new activity.
        val currentActivity = weakActivity
        if (currentActivity != null) {
            currentActivity.set(activity)
        } else {
            weakActivity = WeakActivity(activity)
        }

        // Every call builds a new manager and replaces the global one; the previous manager is not
        // shut down here.
        val mediationManager = MediationManager(
            appID,
            adTypeFlags,
            settings ?: CAS.settings,
            AndroidPlatform(),
            AndroidPrefs(activity.applicationContext ?: activity)
        )
        manager = mediationManager
        return mediationManager
    }

    /**
     * Shows an ad of the given type.
     *
     * @param callback The [AdCallback] to notify the application when a impression occurred
     */
    @JvmOverloads
    fun show(type: AdType, callback: AdCallback? = null, network: AdNetwork? = null) {
        // Local copy keeps the null check and the call on the same manager if manager is
        // reassigned meanwhile.
        val currentManager = manager
        if (currentManager != null) {
            currentManager.show(type, callback, network)
        } else {
            // The callback is told of the failure so the caller is not left waiting for an
            // impression.
            callback?.onShowFailed("Before using functions, call initialization")
            Debug.logError("Before using functions, call initialization")
        }
    }
}
