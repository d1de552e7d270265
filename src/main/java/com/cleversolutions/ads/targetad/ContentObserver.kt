/*
 * Single-method callback, usable as a lambda, for cache state changes with an optional message.
 */
package com.cleversolutions.ads.targetad

internal fun interface ContentObserver {
	fun onStateChanged(cache: CacheObject, message: String?)
}
