/*
 * Loads and shows one interstitial or rewarded ad from cached content and reports each step to an
 * InterstitialListener. requestAgain builds a bit mask of allowed cache types, gets an app from
 * TargetAdManager.findCache and starts one load; onStateChanged chains the next load and reports
 * loaded or failed. showInterstitial picks a ready allowed type and starts an activity, which
 * reaches this object through the static InterstitialBaseActivity.content and calls back the view
 * methods. cachedApp, cacheType and targetCacheType are shared by all of these.
 */
package com.cleversolutions.ads.targetad

import android.content.Intent
import android.os.Build
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal class ContentInterstitial(
    val adapter: InterstitialListener,
    private val modelName: String,
    private val adType: AdType
) : ContentObserver, ContentViewHandler {
    /**
     * Set by every requestAgain, even one that then fails; this object observes it while loading.
     */
    private var cachedApp: AdApp? = null
    private var cacheType: Int = 0
    /**
     * Type chosen by tryCreateAndShowView; onViewCreated uses it to pick the content and the close
     * delay.
     */
    private var targetCacheType: Int = 0
    /**
     * First app identifier found since request; finding it again in requestAgain gives no fill
     * instead of a repeated load.
     */
    private var identifier: String? = null
    private var isFirstOpen = false
    private var muted = false
    private var wantReward = false
    private var findAnyValid = false
    private var view: InterstitialViewHandler? = null

    fun request(kit: TargetAdKit) {
        identifier = null
        requestAgain(kit)
    }

    override val adApp: AdApp?
        get() = cachedApp

    /**
     * Returns false only after reporting the failure. Masks: 3 on old devices, 15 for an any-kit,
     * 7 for a non-playable kit, 13 for a playable video kit, 9 for other playable kits.
     */
    private fun selectTypeForKit(kit: TargetAdKit, findAny: Boolean, hardwareLow: Boolean): Boolean {
        // Bit mask of the cache types allowed for this request
        cacheType =
            if (hardwareLow) 3
            else if (findAny) 15
            else if (!kit.isPlayable) {
                7
            } else if (kit.isVideo) {
                13
            } else {
                9
            }
        if (adType == AdType.Rewarded) {
            wantReward = true
            // Clearing bit 2 would leave mask 3 with only bit 1, so it is rejected here.
            if (cacheType == 3) {
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "Inappropriate device for video ads")
                return false
            }
            // Rewarded ads drop bit 2 from the mask
            cacheType = (cacheType or 2) xor 2
        }
        return true
    }

    private fun requestAgain(kit: TargetAdKit) {
        if (adType != AdType.Interstitial && adType != AdType.Rewarded) {
            adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, "Banner restriction impracticable for Interstitial")
            return
        }
        val hardwareLow = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
        findAnyValid = kit.isAny()
        // Detaches from the previous app so its load events stop reaching this object.
        cachedApp?.freeObserver(this)
        if (!selectTypeForKit(kit, findAnyValid, hardwareLow)) return

        val result = TargetAdManager.findCache(kit, adType, cacheType)
        cachedApp = result.first
        val app = result.first
        if (app == null || identifier == app.identifier) {
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, result.second)
        } else {
            if (identifier == null) identifier = app.identifier
            val appKit = app.kit
            if (appKit == null) {
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, result.second)
                return
            }
            // Rebuilds the mask from the found app's own kit, findAny off, so the load below fits
            // that app.
            if (!selectTypeForKit(appKit, false, hardwareLow)) return

            try {
                // Mask 3 loads type 2 only and mask 9 starts with type 8; masks 5, 7 and 13 start
                // with type 4, and onStateChanged loads the next type.
                when (cacheType) {
                    3 -> app.load(2, this)
                    8, 9 -> {
                        app.load(
                            if (appKit.isPlayable) 8 else 4,
                            this
                        )
                    }
                    else -> {
                        app.load(4, this)
                    }
                }
            } catch (e: Throwable) {
                app.freeObserver(this)
                logException(e, "TargetAds", "")
                this.adapter.onAdFailedToLoad(
                    TargetAdManager.CODE_INTERNAL_ERROR,
                    e.localizedMessage
                )
            }
        }
    }

    fun setMute(mute: Boolean) {
        muted = mute
        view?.setMute(mute)
    }

    /**
     * Each try needs its bit in cacheType and a ready app: 4 for a video kit, 8 for a playable
     * kit, then 4, then 2. Example: rewarded non-playable gives mask 5, so 2 is never allowed and
     * a missing type 4 throws.
     */
    fun showInterstitial() {
        val app = cachedApp ?: throw TargetAdExeption("${adType.name} show failed because App cache is NULL")
        isFirstOpen = true
        app.kit?.let {
            if (it.isVideo) {
                if (tryCreateAndShowView(4)) return
            }
            if (it.isPlayable) {
                if (tryCreateAndShowView(8)) return
            }
            if (tryCreateAndShowView(4)) return
            if (!tryCreateAndShowView(2)) {
                throw TargetAdExeption("${adType.name} show failed any ready cache not found!")
            }
            return
        }
        throw TargetAdExeption("${adType.name} show failed cache App or Kit is Null!")
    }

    override fun tryCreateAndShowView(cacheType: Int): Boolean {
        view?.destroy()
        if (this.cacheType and cacheType == cacheType) {
            val app = cachedApp
            if (app != null && app.isReady(cacheType)) {
                targetCacheType = cacheType
                InterstitialBaseActivity.content = this
                val activity = CAS.weakActivity?.get()
                if (activity != null) {
                    val intent = if (cacheType == 8)
                        Intent(activity, PlayableAdActivity::class.java) else
                        Intent(activity, InterstitialAdActivity::class.java)
                    activity.startActivity(intent)
                    return true
                } else {
                    Debug.logError("TargetAds", "Activity is NULL on create View")
                }
            }
        }
        return false
    }

    private fun startLoadPromo() {
        startLoadContent(2)
    }

    private fun startLoadVideo() {
        startLoadContent(4)
    }

    private fun startLoadPlayable() {
        startLoadContent(8)
    }

    /**
     * A thrown load detaches this observer and reports an internal error; a missing app is
     * reported at once.
     */
    private fun startLoadContent(type: Int) {
        cachedApp?.let { app ->
            CallHandler.self {
                try {
                    app.load(type, this)
                } catch (e: Throwable) {
                    logException(e, "TargetAds", "")
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(
                        TargetAdManager.CODE_INTERNAL_ERROR,
                        "Cache $type load failed ${e.localizedMessage}"
                    )
                }
            }
        } ?: adapter.onAdFailedToLoad(
            TargetAdManager.CODE_INTERNAL_ERROR,
            "Cache $type load failed AdApp is null"
        )
    }

    fun dispose() {
        view?.destroy()
        adapter.onAdDisposed()
        cachedApp?.freeObserver(this)
        InterstitialBaseActivity.content = null
    }

    /**
     * A network error on any type ends the load. Ready 4 loads 8 for a playable kit, else 2; ready
     * 8 or any type 2 result reports loaded, except a not-ready 2 under mask 3, which gives no
     * fill. Not-ready 4 or 8 go to loadCacheFailed.
     */
    override fun onStateChanged(cache: CacheObject, message: String?) {
        cachedApp?.let {
            when {
                cache.code == CacheObject.NETWORK_ERROR -> {
                    it.freeObserver(this)
                    adapter.onAdFailedToLoad(
                        TargetAdManager.CODE_NETWORK_ERROR,
                        "${cache.typeName}$message"
                    )
                }
                else -> when (cache.type) {
                    1 -> this.view?.onIconLoaded(cache)
                    2 -> {
                        if (cacheType == 3 && !cache.isReady) {
                            it.freeObserver(this)
                            adapter.onAdFailedToLoad(
                                TargetAdManager.CODE_NO_FILL,
                                "Content load ${cache.code} $message"
                            )
                        } else {
                            adapter.onAdLoaded()
                        }
                    }
                    4 -> {
                        if (cache.isReady) {
                            val kit = it.kit
                            if (kit != null && kit.isPlayable) startLoadPlayable()
                            else startLoadPromo()
                        } else {
                            loadCacheFailed()
                        }
                    }
                    8 -> {
                        if (cache.isReady) adapter.onAdLoaded()
                        else loadCacheFailed()
                    }
                }
            }
            TargetAdManager.log("onStateChanged ${cache.typeName} code ${cache.code} $message")
        } ?: Debug.logError(
            "TargetAds",
            "Cache state change received but cache app is NULL."
        )
    }

    /**
     * The retry keeps identifier, so the app first found is not loaded again.
     */
    private fun loadCacheFailed() {
        if (findAnyValid) {
            TargetAdManager.log("load cache failed and call next request")
            CallHandler.self { requestAgain(TargetAdKit.any) }
        } else {
            cachedApp?.freeObserver(this)
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
        }
    }

    /**
     * Rewarded shows awaiting the reward use the playable delay for type 8, else the rewarded
     * delay; all others use the interstitial delay.
     */
    override fun onViewCreated(handler: InterstitialViewHandler) {
        view = handler
        val closeDelay = if (wantReward && adType == AdType.Rewarded) {
            if (targetCacheType == 8)
                TargetAdManager.delayRewardedPlayableCloseSeconds
            else TargetAdManager.delayRewardedCloseSeconds
        } else TargetAdManager.delayInterstitialCloseSeconds
        cachedApp?.let {
            handler.createView(it.find(targetCacheType), closeDelay, muted)
        } ?: Debug.logError(
            "TargetAds", "${adType.name} view create received but cache app is NULL."
        )
    }

    override fun onClickedView() {
        cachedApp?.let {
            TargetAdManager.analyticsLog(
                modelName,
                adType.name,
                "Click",
                it.identifier
            )
            adapter.onAdClicked(it)
        } ?: Debug.logError(
            "TargetAds",
            "${adType.name} click received but cache app is NULL."
        )
        // Interstitials close on click through a later CallHandler.self call; rewarded views stay
        // open so they can still complete.
        if (adType != AdType.Rewarded) {
            view?.destroy()
            CallHandler.self { onClosedView() }
        }
    }

    override fun onClosedView() {
        dispose()
        TargetAdManager.contentData?.removeNotUsedCache()
        adapter.onAdClosed()
    }

    override fun onCompletedView() {
        // wantReward is set by selectTypeForKit, so completion reaches the adapter at most once
        // per request.
        if (wantReward) {
            wantReward = false
            TargetAdManager.analyticsLog(modelName, adType.name, "Complete")
            adapter.onAdCompleted()
        }
    }

    override fun onOpenedView() {
        cachedApp?.let { app ->
            if (isFirstOpen) {
                TargetAdManager.analyticsLog(modelName, adType.name, "Shown", app.identifier)
                // Hit counters grow only for shows of a specifically requested kit.
                if (!findAnyValid) {
                    if (adType == AdType.Rewarded) app.hitsReward += 1
                    else app.hitsInter += 1
                }
                TargetAdManager.contentData?.saveOnDisk()
                isFirstOpen = false
            }
            // Type 1 loads on every open; its state change reaches view.onIconLoaded.
            app.load(1, this)
        } ?: Debug.logError(
            "TargetAds", "${adType.name} opened received but cache app is NULL."
        )
        adapter.onAdShown()
    }

    override fun onRestartView() {
        TargetAdManager.analyticsLog(modelName, adType.name, "Restart")
    }
}
