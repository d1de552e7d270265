/*
 * Declares the per-entry operations that CacheObject forwards to a handler chosen by content type,
 * each taking that entry.
 */
package com.cleversolutions.ads.targetad

import java.io.File

internal interface CacheHandler {
    fun delete(target: CacheObject)
    fun getContent(target: CacheObject): Any?
    fun getPathOrNull(target: CacheObject): File?
    fun load(target: CacheObject)
    fun validate(target: CacheObject): String?
    fun onLoadResult(target: CacheObject, data: ByteArray?)
}
