/*
 * Holds the mediation settings and tells registered listeners when they change. Consent, debug and
 * mute changes go to OptionsListener subscribers of optionChangedEvent, while content rating and
 * child tagging go to FilterListener subscribers of filterChangedEvent. Each setter stores the new
 * value first, then walks the event's linked nodes and calls every listener, logging any Throwable
 * so later listeners still run. Setters notify on every assignment, even when the value is
 * unchanged. The wait-for-consent flag must be set before consent itself.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.core.LoadingManagerMode
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import org.json.JSONException

/**
 * Configuration for the mediation.
 */
class AdsSettings {

    companion object {
        const val UNITY_PLATFORM = "Unity"
        const val timeStampRemoteUpdatePrefs = "adsremotelasttime"
        const val lastInfoPrefs = "lastadsinfoshowmediation"
        const val data_storage = "CASdatalimitedprefs"
        const val resourcesMainPath = "AdsSettings"
        const val settingsLocalCacheFileName = "AdsRemoteOrder"
    }

    internal var identifier = ""
    var loadingMode = LoadingManagerMode.Optimal
    /**
     * Holds 0 until assigned; isTaggedForChildren is true only when this holds 1.
     */
    private var childrenTagged: Byte = 0
    private var isAdMuted = false

    var pluginPlatformVersion: String? = null
    var pluginPlatformName: String? = null
    /**
     * Read-only public view of the internal identifier.
     */
    val appID: String get() = identifier
    var bannerRefreshInterval = 30

    interface OptionsListener {
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onNativeDebugChanged(debug: Boolean)
        @Throws(JSONException::class)
        fun onConsentChanged(consent: Boolean)
    }

    interface FilterListener {
        fun onTaggedForChildrenChanged(forChildren: Boolean)
        fun onRatingFilterChanged(rating: ContentRating)
    }

    val optionChangedEvent = Event<OptionsListener>()
    val filterChangedEvent = Event<FilterListener>()

    /**
     * Consent state plus the wait flag: -1 means never set, 0 denied, 1 granted and 2 waiting for
     * consent; the consent getter is true only at 1, so a waiting state reads as false.
     */
    private var consentState: Byte = -1
    var consent: Boolean
        get() = consentState == 1.toByte()
        set(value) {
            Debug.log("Consent changed to $value")
            consentState = if (value) 1 else 0
            // A failing listener is logged and does not stop the others
            var node = optionChangedEvent.root
            while (node != null) {
                // The next node is captured before the callback, so the walk continues from it
                // whatever the callback does to the current node's link.
                val next = node.next
                try {
                    node.value.onConsentChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    var isWaitConsentToInitialize: Boolean
        get() = consentState == 2.toByte()
        set(value) {
            // Any value from 0 up throws, so this fails once consent was given or denied and also
            // when waiting is already on; for example, from -1 setting true gives 2, and a second
            // set of either value then throws, while setting false from -1 leaves -1.
            if (consentState >= 0)
                throw IllegalArgumentException("You cannot use the delay after initializing mediation.")
            consentState = if (value) 2 else -1
        }

    var contentRating = ContentRating.None
        set(value) {
            field = value
            var node = filterChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onRatingFilterChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    var isTaggedForChildren: Boolean
        get() = childrenTagged == 1.toByte()
        set(value) {
            childrenTagged = if (value) 1 else 0
            var node = filterChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onTaggedForChildrenChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    var nativeDebug: Boolean
        get() = Debug.isDebugBuild
        set(value) {
            Debug.logWarning("Native debug mode changed to $value")
            Debug.isDebugBuild = value
            var node = optionChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onNativeDebugChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    var mutedAdSounds: Boolean
        get() = isAdMuted
        set(value) {
            isAdMuted = value
            Debug.log("Mute ad changed to $value")
            var node = optionChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onMuteAdSoundsChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

}
