/*
 * Callback interface reporting that an ad type was enabled or disabled.
 */
package com.cleversolutions.ads.core

import com.cleversolutions.ads.AdType

interface AdEnabledListener {
    fun onAdTypeEnabled(type: AdType, enabled: Boolean)
}
