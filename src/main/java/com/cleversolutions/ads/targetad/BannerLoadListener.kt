/*
 * Reports a loaded name, icon and optional background, or a failure code.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap

interface BannerLoadListener {
    fun onAdLoaded(appName: String, appIcon: Bitmap, backgroundImage: Bitmap?)
    fun onAdFailedToLoad(code: Int, message: String?)
}
