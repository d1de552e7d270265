package com.cleversolutions.ads.android

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks an integer as a set of ad type flags.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class AdTypesDef
