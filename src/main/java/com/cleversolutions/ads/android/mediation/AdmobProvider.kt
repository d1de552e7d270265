/*
 * Connects the AdMob SDK to the mediation layer: it configures the SDK once in initMain, then
 * builds one agent per format (banner, interstitial, rewarded) from ad unit keys in the mediation
 * info. Each agent creates a fresh SDK ad object on request and starts the load inside
 * requestMainThread, and SDK callbacks are relayed back to the agent through the listener classes
 * at the bottom. Settings changes arrive later through the options and filter listeners this
 * provider subscribes to, and each one edits the global request configuration. Consent is not
 * stored in the SDK; it is read from adSettings on every load and turned into request extras by
 * createRequest.
 */
package com.cleversolutions.ads.android.mediation

import android.graphics.Color
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.LoadingNetMode
import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.CallHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONException

class AdmobProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Only the default loading mode is set here; any explicit mode in the info is left to the
        // caller.
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    override fun initMain(listener: AdProvider.Listener) {
        val appID = listener.manager.findAppIDForNetwork(AdNetwork.AdMob)

        // Starts from the current global configuration so that fields this code does not touch are
        // kept. Child tags are set only when tagged; otherwise the existing values stay, unlike
        // onTaggedForChildrenChanged, which resets them to unspecified.
        val builder = MobileAds.getRequestConfiguration().toBuilder()
        if (listener.settings.isTaggedForChildren) {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        }
        if (listener.settings.contentRating != ContentRating.None) {
            builder.setMaxAdContentRating(listener.settings.contentRating.name)
        }
        // The configuration is applied before initialize, so the first requests already carry the
        // child tags and rating.
        MobileAds.setRequestConfiguration(builder.build())

        MobileAds.initialize(CAS.weakActivity!!.context, appID)
        // Pushes the current mute state once; later changes arrive through the subscriptions
        // below, which route further changes to the override methods of this class.
        onMuteAdSoundsChanged(listener.settings.mutedAdSounds)
        listener.settings.optionChangedEvent.add(this)
        listener.settings.filterChangedEvent.add(this)
        // Initialization is always reported as successful; no SDK result is awaited.
        listener.onInitialized(true)
    }

    override fun onConsentChanged(consent: Boolean) {

    }

    override fun onNativeDebugChanged(debug: Boolean) {

    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        val builder = MobileAds.getRequestConfiguration().toBuilder()
        if (forChildren) {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(builder.build())
    }

    override fun onRatingFilterChanged(rating: ContentRating) {
        val builder = MobileAds.getRequestConfiguration().toBuilder()
        if (rating == ContentRating.None)
            // None maps to an empty string and every other rating to its enum name, the same
            // mapping initMain uses.
            builder.setMaxAdContentRating("")
        else builder.setMaxAdContentRating(rating.name)
        MobileAds.setRequestConfiguration(builder.build())
    }

    @Throws(JSONException::class)
    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // Each init method builds an agent whose constructor throws on an empty ad unit string.
        return BannerAgent(info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111"))
    }

    @Throws(JSONException::class)
    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/1033173712"))
    }

    @Throws(JSONException::class)
    override fun initRewarded(info: MediationInfo): AdAgent {
        return RewardedAgent(info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917"))
    }

    /**
     * A banner keeps one AdView and rebuilds it only when the requested size differs from the
     * loaded one or when nothing is ready or loading.
     */
    private class BannerAgent(val adUnit: String) : AdBannerAgent(false) {
        init {
            if (adUnit.isEmpty()) {
                throw Exception("Empty ad unit")
            }
        }

        /**
         * The view is created paused before loading and is resumed only in showAd, so a loaded but
         * hidden banner stays paused.
         */
        override var view: AdView? = null

        override fun showAd() {
            super.showAd()
            view!!.resume()
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        override fun requestAd(): String? {
            // Example: loadedSize is the standard banner and size becomes Medium300x250, so the
            // old view is destroyed and a new one is loaded. With the same size and an ad already
            // ready, the view is kept and onAdLoaded is reported again at once.
            if (size != loadedSize
                    || (!isAdReady() && !isLoading)) {
                disposeAd()
                view = AdView(CAS.weakActivity!!.context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    adSize = convertSize(size)
                    adUnitId = adUnit
                }
                loadedSize = size

                requestMainThread {
                    // The view is read again inside the block: if disposeAd cleared it before the
                    // block ran, the load is reported as failed instead of touching a destroyed
                    // view.
                    view?.let {
                        it.pause()
                        it.adListener = AdListenerAgent(this)
                        it.loadAd(createRequest(adSettings.consent))
                    } ?: onAdFailedToLoad("View is NULL")
                }
            }
            if (isAdReady()) onAdLoaded()
            return super.requestAd()
        }

        private fun convertSize(size: AdSize): com.google.android.gms.ads.AdSize {
            // Any size without its own branch falls back to the standard banner.
            return when (size) {
                AdSize.Medium300x250 -> com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
                AdSize.Large320x100 -> com.google.android.gms.ads.AdSize.LARGE_BANNER
                AdSize.SmartBanner -> com.google.android.gms.ads.AdSize.SMART_BANNER
                else -> com.google.android.gms.ads.AdSize.BANNER
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // The current view is captured before the field is cleared, so it is destroyed on the
            // main thread even though the field is already null.
            view?.let {
                CallHandler.main {
                    it.destroy()
                }
            }
            view = null
        }

        override val network: AdNetwork get() {
            return AdNetwork.AdMob
        }

        override val versionInfo: String get() {
            return ""
        }
    }

    /**
     * A new InterstitialAd is built on every request, and the shared AdListenerAgent reports its
     * whole lifecycle.
     */
    private class InterstitialAgent(val adUnit: String) : AdAgent() {
        init {
            if (adUnit.isEmpty()) {
                throw Exception("Empty ad unit")
            }
        }

        override var view: InterstitialAd? = null
        override fun isAdReady(): Boolean {
                // Ready only once the SDK object reports it is loaded; a null view counts as not
                // ready.
                view?.let {
                    return it.isLoaded
                }
                return false
        }

        override fun isAdCached(): Boolean {
            // A cached state from the base class does not count once the view has been dropped.
            return view != null && super.isAdCached()
        }

        override fun showAd() {
            view!!.show()
        }

        override fun requestAd(): String? {
            view = InterstitialAd(CAS.weakActivity!!.context).apply {
                adUnitId = adUnit
                adListener = AdListenerAgent(this@InterstitialAgent)
            }

            requestMainThread {
                view?.let {
                    it.loadAd(createRequest(adSettings.consent))
                } ?: onAdFailedToLoad("View is NULL")
            }
            // Returning null here, unlike the banner, skips the base requestAd logic.
            return null
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }

        override val network: AdNetwork get() {
            return AdNetwork.AdMob
        }

        override val versionInfo: String get() {
            return ""
        }
    }

    /**
     * Like the interstitial agent, but loading and showing report through two separate callback
     * objects.
     */
    private class RewardedAgent(val adUnit: String) : AdAgent() {
        init {
            if (adUnit.isEmpty()) {
                throw Exception("Empty ad unit")
            }
        }

        override var view: RewardedAd? = null
        override fun isAdReady(): Boolean {
                view?.let {
                    return it.isLoaded
                }
                return false
        }

        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        /**
         * Both callbacks are created once per agent and reused for every load and show.
         */
        private val showCallback: RewardedCallback = RewardedCallback(this)
        private val loadCallback: RewardedLoadCallback = RewardedLoadCallback(this)

        override fun showAd() {
            // Showing needs the live Activity from the weak reference, not just a context.
            view!!.show(CAS.weakActivity!!.get()!!, showCallback)
        }

        override fun requestAd(): String? {
            view = RewardedAd(CAS.weakActivity!!.context, adUnit)

            requestMainThread {
                view?.let {
                    it.loadAd(createRequest(adSettings.consent), loadCallback)
                } ?: onAdFailedToLoad("View is NULL")
            }
            return null
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }

        override val network: AdNetwork get() {
            return AdNetwork.AdMob
        }

        override val versionInfo: String get() {
            return ""
        }
    }

    /**
     * Registers as a pause listener only between opened and closed or failed-to-show, so onPause
     * counts only while the ad is on screen.
     */
    private class RewardedCallback(val agent: AdAgent) :
            RewardedAdCallback(), ApplicationPauseListener {
        override fun onUserEarnedReward(item: RewardItem) {
            // Completion is reported only when the SDK grants the reward, separate from closing.
            agent.onAdCompleted()
        }

        override fun onRewardedAdClosed() {
            CAS.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        /**
         * A show failure is reported as a close, and the error code is not passed on.
         */
        override fun onRewardedAdFailedToShow(errorCode: Int) {
            CAS.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        override fun onRewardedAdOpened() {
            CAS.pauseListeners.add(this)
            agent.onAdShown()
        }

        // The app going to background while the ad is shown is treated as a click
        override fun onPause() {
            agent.onAdClicked()
        }

        override fun onResume() {

        }
    }

    /**
     * Converts numeric load failures through the shared mapper so that rewarded and other formats
     * produce the same messages.
     */
    private class RewardedLoadCallback(val agent: AdAgent) : RewardedAdLoadCallback() {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            onAdFailedToLoad(agent, errorCode)
        }

        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }
    }

    /**
     * Used by both the banner and the interstitial agents; leaving the application is reported as
     * a click.
     */
    private class AdListenerAgent(val agent: AdAgent) : AdListener() {
        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            AdmobProvider.onAdFailedToLoad(agent, errorCode)
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }
    }

    companion object {
        /**
         * Called at every load with the current consent value, so a consent change takes effect
         * from the next request.
         */
        fun createRequest(consent: Boolean): AdRequest {
            return if (!consent) {
                // Without consent, request non-personalized ads
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            } else AdRequest.Builder().build()
        }

        fun onAdFailedToLoad(agent: AdAgent, errorCode: Int) {
            // Example: code 7, which matches none of the four constants, becomes the message
            // "Unexpected error code: 7".
            agent.onAdFailedToLoad(when (errorCode) {
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                AdRequest.ERROR_CODE_NO_FILL -> "No fill"
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                else -> "Unexpected error code: $errorCode"
            })
        }
    }
}
