package com.cleversolutions.basement

import android.util.Log

/**
 * Forwards this throwable to Debug.logException, with no tag by default.
 */
fun Throwable.logException(tag: String? = null, message: String = "") {
    Debug.logException(tag, message, this)
}

/**
 * The same as [Throwable.logException], for callers that pass the throwable.
 */
@JvmName("logThrowable")
fun logException(e: Throwable, tag: String? = null, message: String = "") = e.logException(tag, message)

/**
 * The SDK's log, with tag "CAS"; plain messages only in debug mode.
 */
object Debug {
    private const val TAG = "CAS"

    var isDebugBuild = false

    fun log(message: String) {
        if (isDebugBuild) Log.d(TAG, message)
    }

    fun logWarning(message: String) {
        Log.w(TAG, message)
    }

    fun logError(message: String) {
        Log.e(TAG, message)
    }

    fun logError(tag: String, message: String) = logError("$tag: $message")

    fun logException(tag: String?, message: String, e: Throwable) {
        Log.e(TAG, listOfNotNull(tag, message.ifEmpty { null }).joinToString(": "), e)
    }
}
