/*
 * Tracks one advertised app, named by alias and suffix, with its cached content entries, each
 * typed by a bit flag (1 icon, 2 promo, 4 video, 8 playable). select and load create and fetch
 * entries, isReady checks one, and validContent checks a requested mix. Entries hold a transient
 * link back to this app, so the methods that hand entries to their handlers re-link them first,
 * since handlers build file paths from the app.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.Event

internal class AdApp(var alias: String = "",
                     var suffix: String = "",
                     var hitsInter: Int = -1,
                     var hitsBanner: Int = -1,
                     var hitsReward: Int = -1) {

    constructor(kit: TargetAdKit) : this(kit.alias, kit.suffix) {
        this.kit = kit
    }

    /**
     * Transient, so it is not saved with the app; of the code here, only the kit constructor sets
     * it.
     */
    @Transient
    internal var kit: TargetAdKit? = null
    private val cache = ArrayList<CacheObject>()
    val identifier: String
        get() = alias + suffix
    /**
     * An empty suffix becomes "+0", which the cache path builder drops again, so both forms name
     * the same file.
     */
    val suffixOrDef: String
        get() = if (suffix.isEmpty()) "+0" else suffix

    /**
     * Returns null when usable, otherwise a reason. content is a type bit mask; each failing
     * non-icon type is cleared from it, and the call fails only if at most the icon bit remains.
     * Example: content 6 with a failing promo leaves 4, so null; if video also fails, 0 remains
     * and the last warning is returned. A missing kit icon, an installed entry or a failing icon
     * ends the call at once.
     */
    fun validContent(content: Int): String? = synchronized(this) {
        if (kit?.icon.isNullOrEmpty()) return "Icon Invalid"
        var result = content
        var warning = ""
        for (cache in cache) {
            cache.app = this
            if (cache.code == CacheObject.INSTALLED) return installedMessage
            // Skips entries whose type bits are not all inside the remaining mask.
            if (cache.type and result != cache.type) continue
            val message = cache.validate()
            if (message.isNullOrEmpty()) continue
            // Icon
            if (cache.type == 1) {
                TargetAdManager.log("Invalid Icon for $alias")
                return message
            }
            warning = message
            // Clear check type
            result = result or cache.type
            result = result xor cache.type
        }
        if (result == 0 || result == 1) {
            TargetAdManager.log("Invalid cache for $alias")
            return warning
        }
        return null
    }

    fun isStateAny(code: Int): Boolean {
        for (cache in cache) {
            if (cache.code == code) return true
        }
        return false
    }

    internal fun setStateCache(state: Int) = synchronized(this) {
        TargetAdManager.log("Cache state set to code $state for $identifier")
        for (cache in cache) {
            cache.code = state
            cache.app = this
        }
    }

    /**
     * Ensures an icon entry exists, then for each entry not already in this state deletes its file
     * and sets the state, overriding any code that delete set.
     */
    internal fun deleteAndSetState(state: Int) = synchronized(this) {
        TargetAdManager.log("Cache deleted and set code $state for $identifier")
        if (cache.isEmpty()) {
            // Add empty icon cache for target app
            val iconCache = CacheObject()
            iconCache.type = 1
            cache.add(iconCache)
        }
        for (cache in cache) {
            cache.app = this
            if (cache.code != state) {
                cache.delete()
                cache.code = state
            }
        }
    }

    fun load(type: Int, observer: ContentObserver) {
        select(type).load(observer)
    }

    /**
     * Creates the entry if missing. validate may change its code. Synchronized as validContent is,
     * so an entry is never added while another thread walks the list.
     */
    @Synchronized
    fun select(type: Int): CacheObject {
        var cache = find(type)
        if (cache == null) {
            cache = CacheObject()
            cache.type = type
            this.cache.add(cache)
        }
        cache.app = this
        cache.validate()
        return cache
    }

    fun find(type: Int): CacheObject? {
        for (cache in cache) {
            if (cache.type == type) {
                return cache
            }
        }
        return null
    }

    @Synchronized
    fun freeObserver(type: Int, observer: ContentObserver) {
        val cache = find(type)
        if (cache != null) {
            cache.observers.remove(observer)
        }
    }

    fun freeObserver(observer: ContentObserver) = synchronized(this) {
        for (cache in cache) {
            cache.observers.remove(observer)
        }
    }

    fun hasNoObservers(): Boolean {
        for (cache in cache) {
            if (cache.observers.root != null) return false
        }
        return true
    }

    /**
     * Never creates an entry; an absent type counts as not ready.
     */
    fun isReady(type: Int): Boolean {
        val cache = find(type) ?: return false
        cache.app = this
        cache.validate()
        return cache.isReady
    }

    companion object {
        const val installedMessage = "Already installed"
    }
}
