/*
 * Builds and controls an interstitial view; createView may throw TargetAdExeption.
 */
package com.cleversolutions.ads.targetad

internal interface InterstitialViewHandler {
	@Throws(TargetAdExeption::class)
	fun createView(cache: CacheObject?, delaySeconds: Int, muted: Boolean)

	fun setMute(mute: Boolean)

	fun onIconLoaded(iconCache: CacheObject?)

	fun destroy()
}
