/*
 * Contract for showing an app's content view: a creation attempt, then open, click, restart,
 * complete and close callbacks.
 */
package com.cleversolutions.ads.targetad

internal interface ContentViewHandler {
	val adApp: AdApp?
	fun tryCreateAndShowView(cacheType: Int): Boolean

	/* Callback listeners */
	fun onViewCreated(handler: InterstitialViewHandler)

	fun onOpenedView()

	fun onClickedView()

	fun onRestartView()

	fun onCompletedView()

	fun onClosedView()
}
