/*
 * Connects the TargetAds content system to the mediation layer as one network provider. initMain
 * applies the debug flag, subscribes to option changes and reports success once ContentManager has
 * loaded its data. Banner and Interstitial agents each build a TargetAdKit from their
 * MediationInfo, throw if its alias is empty, and warm TargetAdManager's cache for their ad type.
 * Requests are handed to ContentBanner or ContentInterstitial, which call back into the agent's
 * load, failure and click methods. A click opens the advertised app's store page through
 * platform.openMarket.
 */
package com.cleversolutions.ads.android.mediation

import android.graphics.Bitmap

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.targetad.AdApp
import com.cleversolutions.ads.targetad.BannerLoadListener
import com.cleversolutions.ads.targetad.ContentBanner
import com.cleversolutions.ads.targetad.ContentInterstitial
import com.cleversolutions.ads.targetad.ContentManager
import com.cleversolutions.ads.targetad.InterstitialListener
import com.cleversolutions.ads.targetad.TargetAdKit
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

class TargetAdProvider : AdProvider, AdsSettings.OptionsListener {

    /**
     * The current nativeDebug value is applied before subscribing, so the manager is in the right
     * mode even if no option change ever fires. Initialization is reported as true only from
     * inside the loadData callback.
     */
    override fun initMain(listener: AdProvider.Listener) {
        onNativeDebugChanged(listener.settings.nativeDebug)
        listener.settings.optionChangedEvent.add(this)
        // Call init
        TargetAdManager
        ContentManager.loadData {
            listener.onInitialized(true)
        }
    }

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return Banner(info)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return Interstitial(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return Interstitial(info, AdType.Rewarded)
    }

    override fun onConsentChanged(consent: Boolean) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        TargetAdManager.debugMode = debug
    }

    class Banner(info: MediationInfo) : AdBannerAgent(true), BannerLoadListener {

        private val kit: TargetAdKit = TargetAdKit.create(info)
        override var view: TargetView? = null
        private val label: String = info.label
        override val network: AdNetwork
            get() = AdNetwork.PSVTarget
        override val versionInfo: String
            get() = ""
        private var content: ContentBanner? = null
        /**
         * Set when new content goes into the view and cleared by showAd, so onFirstShown fires at
         * most once per loaded content.
         */
        private var firstShowPending = false

        init {
            // The constructor can throw, so initBanner propagates this exception to its caller.
            if (kit.alias.isEmpty())
                throw Exception("Empty settings")
            TargetAdManager.prepareCache(kit, AdType.Small)
        }

        override fun requestAd(): String? {
            // loadedSize is recorded before any load callback, so onAdLoaded reports the size of
            // this request.
            loadedSize = size
            if (isAdCached())
                onAdLoaded()
            // A cached ad is reported as loaded at once, yet a fresh banner is still requested so
            // the next content is fetched.
            super.requestAd()
            return requestNewBanner()
        }

        private fun requestNewBanner(): String? {
            try {
                // One ContentBanner is created lazily and reused across requests until disposeAd
                // clears it.
                val content = content ?: ContentBanner(this, label).also {
                    content = it
                }
                content.request(kit)
            } catch (exception: Throwable) {
                exception.logException("TargetAds", "")
                onAdFailedToLoad(exception.localizedMessage)
            }
            return null
        }

        override fun onAdLoaded(appName: String, appIcon: Bitmap, backgroundImage: Bitmap?) {
            // Only view creation and the main-thread post are inside this try; exceptions thrown
            // in the posted block are not caught here.
            try {
                if (view == null)
                    // weakActivity may be null, in which case a null context is passed to
                    // TargetView.
                    view = TargetView(CAS.weakActivity?.context, this)
                requestMainThread {
                    val currentView = view
                    if (currentView != null) {
                        currentView.setContent(appName, appIcon, backgroundImage)
                        // New content is told of its first show by the next showAd.
                        firstShowPending = true
                        onAdLoaded()
                    } else {
                        onAdFailedToLoad("View is Empty")
                    }
                }
            } catch (exception: Exception) {
                exception.logException("TargetAds", "")
                onAdFailedToLoad(exception.localizedMessage)
            }
        }

        override fun onAdFailedToLoad(code: Int, message: String?) {
            // For example, a network error gives single false, so the ad is kept and the delay is
            // -1. A non-network code with kit.isAny() false disposes the ad and uses 300.
            val single = !kit.isAny() && code != TargetAdManager.CODE_NETWORK_ERROR
            if (single)
                disposeAd()
            onAdFailedToLoad(
                "${TargetAdManager.codeToString(code)} $message",
                if (single) 300f else -1f
            )
        }

        override fun onRefreshed() {
            // The content is told its show finished before the base class refreshes.
            content?.onShownDone()
            super.onRefreshed()
        }

        override fun disposeAd() {
            // The view is destroyed first, and content disposal errors are only logged, so base
            // disposeAd always runs.
            this.view?.destroy()
            this.view = null
            try {
                this.content?.dispose()
            } catch (exception: Exception) {
                exception.logException("TargetAds", "")
            }
            this.content = null
            super.disposeAd()
        }

        override fun showAd() {
            if (firstShowPending) {
                firstShowPending = false
                content?.onFirstShown()
            }
            super.showAd()
        }

        fun clickAction() {
            // This returns early only after the store opens. If content, platform or cachedApp is
            // null, it falls through to the error log.
            content?.let { content ->
                content.onClickAd()
                platform?.let { platform ->
                    content.cachedApp?.let { app ->
                        platform.openMarket(
                            app.alias,
                            "PSVTargetAd",
                            TargetAdManager.getUTMMedium(
                                label, AdType.Small,
                                app.suffixOrDef
                            ),
                            platform.alias
                        )
                        return
                    }
                }
            }
            Debug.logError("TargetAds", "Banner Click action received but content is NULL.")
        }
    }

    /**
     * One class serves both Interstitial and Rewarded, with behaviour keyed on adType.
     */
    internal class Interstitial(
        info: MediationInfo, override val adType: AdType
    ) : AdAgent(), InterstitialListener {

        private val kit: TargetAdKit = TargetAdKit.create(info)
        override val view: Any?
            get() = null
        override val network: AdNetwork
            get() = AdNetwork.PSVTarget
        override val versionInfo: String
            get() = ""
        private val label: String
        private var handler: ContentInterstitial? = null
        private var isSingleShow = false

        init {
            if (kit.alias.isEmpty())
                throw Exception("Empty settings")
            label = info.label
            TargetAdManager.prepareCache(kit, adType)
        }

        override fun requestAd(): String? {
            // This is recomputed on every request, so later failures use the kit state at request
            // time.
            isSingleShow = !kit.isAny()
            val handler = handler ?: ContentInterstitial(this, label, adType)
            // Mute is re-read from adSettings on every request, so a changed setting applies from
            // the next load.
            handler.setMute(adSettings.mutedAdSounds)
            handler.request(kit)
            this.handler = handler
            return null
        }

        override fun showAd() {
            // showAd requires a preceding requestAd. After disposeAd clears the handler, this
            // throws a NullPointerException.
            handler!!.showInterstitial()
        }

        override fun onAdFailedToLoad(code: Int, message: String?) {
            // Unlike Banner, every failure disposes the handler, whatever the code.
            disposeAd()
            onAdFailedToLoad(
                "${TargetAdManager.codeToString(code)} $message",
                if (isSingleShow && code != TargetAdManager.CODE_NETWORK_ERROR) 300f else -1f
            )
        }

        override fun onAdClicked(app: AdApp) {
            // The click is reported before the store is opened, so it is counted even when
            // platform is null.
            onAdClicked()
            platform?.let { platform ->
                platform.openMarket(
                    app.alias,
                    "PSVTargetAd",
                    TargetAdManager.getUTMMedium(label, adType, app.suffixOrDef),
                    platform.alias
                )
            }
        }

        override fun onAdDisposed() {
            // This calls the base disposeAd directly. The override is bypassed, so the handler
            // field is kept and its dispose is not called from this callback.
            super.disposeAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            handler?.let {
                // The field is cleared before dispose, so a nested disposeAd reached during it
                // finds null and does not dispose twice.
                handler = null
                it.dispose()
            }
        }
    }

}
