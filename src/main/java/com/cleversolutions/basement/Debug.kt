package com.cleversolutions.basement

/**
 * Forwards this throwable to Debug.logException, with no tag by default.
 */
fun Throwable.logException(tag: String? = null, message: String = "") {
    Debug.logException(tag, message, this)
}
