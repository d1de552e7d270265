/*
 * Callbacks for an interstitial's load, show, click, completion, close and disposal.
 */
package com.cleversolutions.ads.targetad

internal interface InterstitialListener {
	fun onAdFailedToLoad(code: Int, message: String?)

	fun onAdLoaded()

	fun onAdShown()

	fun onAdClicked(app: AdApp)

	fun onAdCompleted()

	fun onAdClosed()

	fun onAdDisposed()
}
