package com.cleversolutions.basement

/**
 * A job posted to [CallHandler].
 */
interface CallJob {
    val isActive: Boolean
    fun cancel()
}
