/*
 * Fills a small banner from locally cached ad content: it picks a cached AdApp for a kit, loads
 * that app's icon (cache type 1) and then its promo image (type 2), and hands the title and
 * bitmaps to the BannerLoadListener. The banner registers as an observer on the app while loading
 * and frees it afterwards, so removeNotUsedCache can drop content no banner still uses. Failures
 * other than a network error move on to another app through requestNext.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap

import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal class ContentBanner(
        private val adapter: BannerLoadListener,
        private val model: String) : ContentObserver {

    /**
     * Identifier of the first app tried since request; when the search returns to it, the banner
     * reports no fill instead of looping.
     */
    private var identifier: String? = null
    /**
     * True when the kit accepts any app; the next try then searches any app again, and hit counts
     * are not raised.
     */
    private var findAnyValid = false
    var cachedApp: AdApp? = null

    fun request(kit: TargetAdKit) {
        identifier = null
        requestAgain(kit)
    }

    private fun requestAgain(kit: TargetAdKit) {
        findAnyValid = kit.isAny()
        cachedApp?.let {
            // The previous app is released when any app may be picked or the kit names another
            // alias, so its content can be removed from the cache.
            if (findAnyValid || it.alias != kit.alias) {
                it.freeObserver(this@ContentBanner)
                TargetAdManager.contentData?.removeNotUsedCache()
                cachedApp = null
            }
        }
        val find = TargetAdManager.findCache(kit, AdType.Small, 3)
        cachedApp?.let { old ->
            if (find.first != old) {
                old.freeObserver(this@ContentBanner)
                TargetAdManager.contentData?.removeNotUsedCache()
            }
        }
        cachedApp = find.first
        cachedApp?.let {
            val appIdent = it.identifier
            if (appIdent != identifier) {
                if (identifier == null) this.identifier = appIdent
                try {
                    // The icon is loaded first and onStateChanged continues with the promo image;
                    // if load throws, the observer is freed and the banner reports no fill.
                    it.load(1, this@ContentBanner)
                    return
                } catch (e: Throwable) {
                    it.freeObserver(1, this@ContentBanner)
                    e.logException("TargetAds")
                }
            }
        }
        adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, find.second)
    }

    fun requestNext() {
        CallHandler.self {
            TargetAdManager.log("Banner content request next. Is Any $findAnyValid")
            if (findAnyValid) {
                requestAgain(TargetAdKit.any)
            } else {
                // With a fixed kit the same kit is searched again, and the identifier check in
                // requestAgain ends the loop; without an app or kit the banner fails with no fill.
                cachedApp?.kit?.let {
                    requestAgain(it)
                    return@self
                }
                cachedApp?.freeObserver(this@ContentBanner)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
            }
        }
    }

    fun onClickAd() {
        cachedApp?.let {
            TargetAdManager.analyticsLog(model, "Banner", "Click", it.identifier)
        } ?: Debug.logError("TargetAds", "Banner click received but cache app is NULL.")
    }

    fun onFirstShown() {
        cachedApp?.let {
            TargetAdManager.analyticsLog(model, "Banner", "Shown", it.identifier)
        } ?: Debug.logError("TargetAds", "Banner First Show received but cache app is NULL.")
    }

    fun onShownDone() {
        cachedApp?.let {
            // Banners that accept any app do not raise the app's banner hit count.
            if (!findAnyValid) it.hitsBanner += 1
            TargetAdManager.contentData?.apply {
                saveOnDisk()
                it.freeObserver(this@ContentBanner)
                removeNotUsedCache()
            }
        } ?: Debug.logError("TargetAds", "Banner Show Done received but cache app is NULL.")
    }

    override fun onStateChanged(cache: CacheObject, message: String?) {
        val app = cachedApp ?: run {
            Debug.logError("TargetAds", "Banner Cache state change received but cache app is NULL.")
            return
        }
        val appTitle = app.kit?.getEscapeHtmlTitle() ?: run {
            Debug.logError("TargetAds", "Banner Cache state change received but cache app Title is NULL.")
            return
        }
        when {
            // A network error ends the request at once instead of trying another app.
            cache.code == CacheObject.NETWORK_ERROR -> {
                app.freeObserver(this@ContentBanner)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NETWORK_ERROR, "${cache.typeName} $message")
                return
            }
            cache.type == 1 -> {
                if (cache.isReady) {
                    app.load(2, this)
                    return
                }
                TargetAdManager.log("Banner Icon load failed: ${app.alias} $message")
            }
            cache.type == 2 -> {
                // The promo step needs a ready icon bitmap; a missing promo image still gives a
                // loaded banner, with mainImage null.
                val target = app.select(1)
                if (target.isReady) {
                    val iconData = target.getContent()
                    if (iconData is Bitmap) {
                        val mainImage = if (cache.isReady) {
                            cache.getContent() as? Bitmap
                        } else {
                            TargetAdManager.log("Banner Promo loaded code: ${cache.code} alias ${cachedApp?.alias} $message")
                            null
                        }
                        if (mainImage == null) {
                            TargetAdManager.log("Banner Promo load failed at path: ${cache.getPathOrNull()}")
                        }
                        try {
                            adapter.onAdLoaded(appTitle, iconData, mainImage)
                            return
                        } catch (e: Throwable) {
                            e.logException("TargetAds")
                        }
                    } else TargetAdManager.log("Banner Icon load failed at path: ${target.getPathOrNull()}")
                } else TargetAdManager.log("Banner Icon cache not found or not Ready for: ${app.alias}")
            }
            else -> return
        }
        // Reached after a failed icon, a failed promo step or a listener that threw; the next app
        // is tried.
        requestNext()
    }

    fun dispose() {
        cachedApp?.freeObserver(this)
    }

}
