/*
 * Platform helpers for the current time in milliseconds and for MD5 digest bytes.
 */
package com.cleversolutions.basement

import java.security.MessageDigest

internal fun currentTimeMillis(): Long = System.currentTimeMillis()

internal fun stringToMD5Bytes(data: String): ByteArray =
    MessageDigest.getInstance("MD5").digest(data.toByteArray())
