/*
 * Connects the mediation framework to the SuperAwesome SDK for banner, interstitial and rewarded
 * ads. initMain registers the provider as the shared listener of SAInterstitialAd and SAVideoAd.
 * onEvent then routes each SDK event by placement id to the agents kept in two maps. Banner agents
 * instead listen on their own SABannerAd and filter events by zone. Agents load and play through
 * static SDK calls keyed by zone, using the activity held in CAS.weakActivity.
 */
package com.cleversolutions.ads.android.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.getInt
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeProvider : AdProvider, SAInterface {

	/**
	 * Keyed by placement id, so a later agent for the same id replaces the earlier one and only
	 * the newest receives events.
	 */
	private val interstitialAgents = mutableMapOf<Int, InterstitialAgent>()
	private val rewardedAgents = mutableMapOf<Int, InterstitialAgent>()

	override fun initMain(listener: AdProvider.Listener) {
		SAInterstitialAd.setListener(this)
		SAVideoAd.setListener(this)
		// Passes a null application when no activity is currently held.
		AwesomeAds.init(CAS.weakActivity?.get()?.application, listener.settings.nativeDebug)
		listener.onInitializeDelayed()
	}

	override fun initBanner(info: MediationInfo): AdBannerAgent {
		val id = info.getInt("banner_Id", 30471)
		return BannerAgent(id, info.isDemo)
	}

	override fun initInterstitial(info: MediationInfo): AdAgent {
		val id = info.getInt("inter_Id", 42397)
		// Defaults to 1, so the ad is video unless the value is 0 or less; if reading it throws, a
		// static interstitial is used.
		val isVideo = try {
			info.getInt("isInterVideo", 1) > 0
		} catch (e: Throwable) {
			false
		}
		return createInterAgent(id, isVideo, false, info.isDemo)
	}

	override fun initRewarded(info: MediationInfo): AdAgent {
		val id = info.getInt("reward_Id", 30479)
		return createInterAgent(id, true, true, info.isDemo)
	}

	private fun createInterAgent(id: Int, isVideo: Boolean, handleRewarded: Boolean,
								 isDemo: Boolean): InterstitialAgent {
		val agent = InterstitialAgent(id, isVideo, handleRewarded)
		if (handleRewarded) rewardedAgents[id] = agent
		else interstitialAgents[id] = agent
		// Test mode is switched on the static SDK class, so it covers every zone of that format,
		// and nothing here turns it off.
		if (isDemo) {
			if (isVideo) SAVideoAd.enableTestMode()
			else SAInterstitialAd.enableTestMode()
		}
		return agent
	}

	override fun prepareSettings(info: MediationInfo, manager: MediationManager) {
	}

	override fun onEvent(placement: Int, event: SAEvent?) {
		// Both maps are checked, so a placement id registered as both interstitial and rewarded
		// gets the event twice.
		interstitialAgents[placement]?.let { callBackHandler(it, event) }
		rewardedAgents[placement]?.let { callBackHandler(it, event) }
	}

	private fun callBackHandler(agent: InterstitialAgent, saEvent: SAEvent?) {
		when (saEvent) {
			SAEvent.adAlreadyLoaded -> {
				agent.onAdLoaded()
			}
			SAEvent.adLoaded -> {
				agent.onAdLoaded()
			}
			SAEvent.adFailedToLoad -> {
				agent.onAdFailedToLoad("Load failed")
			}
			SAEvent.adEmpty -> {
				agent.onAdFailedToLoad("No Fill")
			}
			SAEvent.adShown -> {
				if (agent.active) agent.onAdShown()
			}
			SAEvent.adClicked -> {
				if (agent.active) agent.onAdClicked()
			}
			// adEnded is not gated by active; onRewarded completes only agents created with
			// handleRewarded.
			SAEvent.adEnded -> {
				agent.onRewarded()
			}
			SAEvent.adFailedToShow -> {
				if (agent.active) agent.showFailed("Fail to show", -1)
			}
			SAEvent.adClosed -> {
				if (agent.active) agent.onAdClosed()
			}
			else -> {}
		}
	}

	private class InterstitialAgent(
			val zone: Int, val isVideo: Boolean, val handleRewarded: Boolean
	) : AdAgent() {

		/**
		 * Set by showAd and cleared by onAdClosed; shown, clicked, failed-to-show and closed
		 * events are dropped while it is false.
		 */
		var active = false

		init {
			if (zone == 0) throw Exception("Placement is zero")
		}

		override val network: AdNetwork
			get() = AdNetwork.SuperAwesome

		override val versionInfo: String
			get() = SAVersion.getSDKVersion()

		override val view: Any? = null

		/**
		 * Reports loaded at once if the SDK already holds an ad for the zone, otherwise starts a
		 * load unless one is in progress; the result arrives later through onEvent, so this always
		 * returns null.
		 */
		override fun requestAd(): String? {
			if (isAdReady()) onAdLoaded()
			else if (!this.isLoading) {
				if (isVideo) {
					SAVideoAd.load(zone, CAS.weakActivity?.get())
				} else {
					SAInterstitialAd.load(zone, CAS.weakActivity?.get())
				}
			}
			return null
		}

		override fun showAd() {
			active = true
			if (isVideo) {
				// The close-button setting is static, so it is set again before every play:
				// disabled for rewarded, enabled otherwise.
				if (handleRewarded) SAVideoAd.disableCloseButton()
				else SAVideoAd.enableCloseButton()
				SAVideoAd.play(zone, CAS.weakActivity?.get())
			} else {
				SAInterstitialAd.play(zone, CAS.weakActivity?.get())
			}
		}

		override fun onAdClosed() {
			super.onAdClosed()
			active = false
		}

		override fun isAdReady(): Boolean {
			return if (isVideo) SAVideoAd.hasAdAvailable(zone)
			else SAInterstitialAd.hasAdAvailable(zone)
		}

		fun onRewarded() {
			if (handleRewarded) onAdCompleted()
		}
	}

	private class BannerAgent(val zone: Int, val demo: Boolean) : AdBannerAgent(true), SAInterface {

		override val network: AdNetwork
			get() = AdNetwork.SuperAwesome

		override val versionInfo: String
			get() = SAVersion.getSDKVersion()

		override var view: SABannerAd? = null
		private var needInit = false

		override fun isAdReady(): Boolean {
			return isAdCached() && view!!.hasAdAvailable()
		}

		override fun requestAd(): String? {
			loadedSize = size

			// Reuses the current view when the ad is not completed and still available; otherwise
			// closes it and builds a fresh view, with needInit set so the next showAd plays it
			// exactly once.
			if (!isCompleted && view?.hasAdAvailable() == true) {
				onAdLoaded()
				return null
			} else {
				view?.close()

				val bannerView = SABannerAd(CAS.weakActivity?.get())
				bannerView.id = SAUtils.randomNumberBetween(1000000, 1500000)
				bannerView.setListener(this)
				bannerView.setTestMode(demo)
				bannerView.setColorTransparent()
				bannerView.load(zone)
				view = bannerView
				needInit = true
			}
			// Only the fresh-load path reaches the base requestAd; the reuse path returns null.
			return super.requestAd()
		}

		override fun showAd() {
			super.showAd()
			if (needInit) {
				view!!.play(CAS.weakActivity!!.get())
				needInit = false
			}
		}

		override fun disposeAd() {
			view?.close()
			super.disposeAd()
		}

		/**
		 * Every banner view shares this handler shape, so events for other zones are ignored.
		 */
		override fun onEvent(zone: Int, event: SAEvent?) {
			if (this.zone != zone) return
			when (event) {
				SAEvent.adAlreadyLoaded -> {
					onAdLoaded()
				}
				SAEvent.adLoaded -> {
					onAdLoaded()
				}
				SAEvent.adFailedToLoad -> {
					onAdFailedToLoad("Load failed")
				}
				SAEvent.adEmpty -> {
					onAdFailedToLoad("No Fill")
				}
				SAEvent.adFailedToShow -> {
					showFailed("Fail to show", 4000)
				}
				SAEvent.adClicked -> {
					onAdClicked()
				}
				else -> {}
			}
		}
	}
}
