/*
 * Holds one cached content item of an app: its type flag, its state code and the observers waiting
 * on it. Every operation is forwarded to a handler created lazily from the type. Load results come
 * back through onLoadResult, which updates the code, lets the handler react, notifies the
 * observers and saves the shared content data.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.io.File

internal class CacheObject {

    var code = NOT_LOADED
    var type = 0
    @Transient
    var app: AdApp? = null
        internal set
    @Transient
    private var handlerField: CacheHandler? = null
    @Transient
    internal val observers = Event<ContentObserver>()

    /**
     * Created once per instance and never rebuilt, so type must be set before the first call.
     */
    private fun getHandler(): CacheHandler {
        var result = handlerField
        if (result == null) {
            result = when (type) {
                // Icon and Promo
                1, 2 -> CacheBitmapHandler()
                // Playable
                8 -> CachePlayableHandler()
                else -> CacheDefaultHandler()
            }
            handlerField = result
        }
        return result
    }

    val typeName: String
        get() = when (type) {
            1 -> "Icon"
            2 -> "Promo"
            4 -> "Video"
            8 -> "Playable"
            else -> type.toString()
        }

    fun getContent(): Any? = getHandler().getContent(this)

    val isReady: Boolean
        get() = code == READY

    fun getPathOrNull(): File? = getHandler().getPathOrNull(this)

    fun validate(): String? = getHandler().validate(this)

    fun delete() {
        getHandler().delete(this)
    }

    /**
     * Only the not loaded and network error states start a download; any other state answers the
     * observer at once with no message. The observer stays registered either way.
     */
    fun load(observer: ContentObserver) {
        observers.add(observer)
        TargetAdManager.log("Begin load cache " + typeName + " with state " + code)
        if (code == NOT_LOADED || code == NETWORK_ERROR) {
            getHandler().load(this)
        } else {
            observer.onStateChanged(this, null)
        }
    }

    internal fun onLoadResult(result: Int, message: String?, data: ByteArray?) {
        // Set before the handler runs, since the bitmap handler decodes only when this code is
        // ready.
        code = result
        try {
            getHandler().onLoadResult(this, data)
        } catch (ex: Throwable) {
            ex.logException("TargetAds", "handler result load")
        }
        TargetAdManager.log("Result load cache " + typeName + " with state " + code +
                " for " + observers.count() + " observers")
        var current = observers.root
        while (current != null) {
            // next is read before the callback, so an observer may remove itself while it is being
            // notified.
            val next = current.next
            try {
                current.value.onStateChanged(this, message)
            } catch (ex: Throwable) {
                ex.logException("SafeEvent")
            }
            current = next
        }
        TargetAdManager.contentData?.saveOnDisk()
    }

    override fun toString(): String {
        return typeName + ":" + code
    }

    companion object {
        const val NOT_LOADED = 0
        const val READY = 1
        const val INSTALLED = -2
        const val INVALID = -1
        const val NETWORK_ERROR = 2
    }
}
