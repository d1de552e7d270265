/*
 * Connects the Vungle SDK to the mediation framework. prepareSettings reads the application ID
 * once, and initMain applies consent and starts Vungle.init with this provider as the init
 * callback. onSuccess and onError pass the result to the mediation listener. Interstitial and
 * rewarded share one agent class, which loads and plays by placement and ignores callbacks for
 * other placement IDs. An agent sends errors with exception code 9 to the provider's onError,
 * which runs initMain again. Banners are not supported: initBanner throws.
 */
package com.cleversolutions.ads.android.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getString
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.basement.logException
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleProvider : AdProvider, InitCallback, AdsSettings.OptionsListener {

    private var listener: AdProvider.Listener? = null
    /**
     * Stays empty until prepareSettings runs; initMain reports "App ID Not Found" while it is
     * empty.
     */
    private var appId: String = ""

    override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
        // Only the first call reads the ID; later calls keep it.
        if (appId.isEmpty()) {
            appId = info.getString("ApplicationID", "YOUR_VUNGLE_APP_ID")
        }
    }

    override fun initMain(listener: AdProvider.Listener) {
        this.listener = listener
        when {
            appId.isEmpty() -> listener.onInitialized(false, "App ID Not Found")
            else -> {
                // Consent is pushed before Vungle.init so the SDK starts with the current value.
                onConsentChanged(listener.settings.consent)
                Vungle.init(appId, CAS.weakActivity!!.context, this)
            }
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // Any banner request to this provider throws NotImplementedError.
        throw NotImplementedError()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_PlacementID",
                "INTERTE61020"), this)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("reward_PlacementID",
                "REWARDED-3720164"), this)
    }

    override fun onSuccess() {
        listener?.onInitialized(true)
    }

    /**
     * A VungleException with code 9 restarts initMain with the stored listener. Any other
     * throwable type logs the ClassCastException. Failure is reported in every case, even when a
     * retry was started.
     */
    override fun onError(throwable: Throwable?) {
        try {
            val exception: VungleException = throwable as VungleException
            if (exception.exceptionCode == 9) {
                listener?.let { initMain(it) } // Retry initialization
            }
        } catch (e: ClassCastException) {
            logException(e, "CAS")
        }

        listener?.onInitialized(false, throwable?.localizedMessage ?: "")
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    override fun onConsentChanged(consent: Boolean) {
        // Maps the flag to OPTED_IN or OPTED_OUT and sends the fixed consent message version
        // "1.0".
        Vungle.updateConsentStatus(
                if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "1.0")
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    private class InterstitialAgent(
            val placement: String,
            private val provider: VungleProvider
    ) : AdAgent(), LoadAdCallback, PlayAdCallback {

        init {
            if (placement.isEmpty()) {
                throw Exception("Empty placement")
            }
        }

        override fun isAdReady(): Boolean {
            // Readiness is asked from the SDK on each call.
            return Vungle.canPlayAd(placement)
        }

        override fun requestAd(): String? {
            // The result arrives later through onAdLoad or onError, with this agent as the load
            // callback.
            Vungle.loadAd(placement, this)
            return null // Callback Later
        }

        override fun showAd() {
            // Plays with a null config and this agent as the play callback, so onAdStart and
            // onAdEnd report the show.
            Vungle.playAd(placement, null, this)
        }

        override val network: AdNetwork
            get() = AdNetwork.Vungle

        override val versionInfo: String
            get() = ""

        override val view: Any?
            get() = null

        override fun onAdLoad(placementId: String?) {
            if (placementId == placement) {
                onAdLoaded()
            }
        }

        /**
         * Code 9 errors go to the provider whatever their placement, which restarts initialization
         * and also reports an init failure. The load failure itself is reported only for this
         * agent's placement.
         */
        override fun onError(placementId: String?, throwable: Throwable?) {
            try {
                if (throwable is VungleException && throwable.exceptionCode == 9) {
                    provider.onError(throwable)
                }
            } catch (e: ClassCastException) {
                logException(e)
            }

            if (placementId == placement) {
                onAdFailedToLoad(throwable?.localizedMessage)
            }
        }

        override fun onAdStart(placementId: String?) {
            if (placementId == placement) {
                onAdShown()
            }
        }

        /**
         * Reports events in order: click, then completion only when the ad was completed, and
         * close in every case.
         */
        override fun onAdEnd(placementId: String?, completed: Boolean, isCTAClicked: Boolean) {
            if (placementId != placement) return
            if (isCTAClicked) {
                onAdClicked()
            }
            if (completed) {
                onAdCompleted()
            }
            onAdClosed()
        }
    }
}
