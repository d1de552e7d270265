/*
 * Callback interface that receives an AdStatusHandler when a status changes.
 */
package com.cleversolutions.ads.core

import com.cleversolutions.ads.AdStatusHandler

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
