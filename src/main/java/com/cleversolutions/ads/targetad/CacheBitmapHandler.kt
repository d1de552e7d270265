/*
 * Keeps decoded icon and promo images in memory behind a weak reference, on top of the default
 * file caching, and decodes again from the cached file when the reference has been cleared.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cleversolutions.basement.logException
import java.io.File
import java.lang.ref.WeakReference

internal class CacheBitmapHandler : CacheDefaultHandler() {

    @Transient
    private var content: WeakReference<Any>? = null

    override fun getContent(target: CacheObject): Any? {
        // A cleared or never-set reference falls back to decoding the file; a missing file or a
        // failed decode leaves null.
        var result = content?.get()
        if (result == null) {
            val path = getPathOrNull(target)
            if (path != null && path.exists()) {
                TargetAdManager.log("${target.typeName} Bitmap cache are empty and load in memory again")
                try {
                    result = BitmapFactory.decodeFile(path.absolutePath, BitmapFactory.Options())
                    if (result != null) {
                        content = WeakReference(result)
                    }
                } catch (ex: Throwable) {
                    ex.logException("TargetAds", "Create bitmap")
                }
            }
        }
        return result
    }

    override fun delete(target: CacheObject) {
        content = null
        super.delete(target)
    }

    /**
     * A bitmap still in memory counts as ready even when the file check failed, overriding the
     * code the parent set.
     */
    override fun validate(target: CacheObject): String? {
        val message = super.validate(target)
        if (content?.get() != null) {
            target.code = CacheObject.READY
            return null
        }
        return message
    }

    /**
     * Decodes only when CacheObject already set the code to ready before this call; the parent
     * call afterwards drops the finished loader.
     */
    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        if (target.isReady && data != null) {
            try {
                val result =
                    BitmapFactory.decodeByteArray(data, 0, data.size)
                if (result != null) {
                    content = WeakReference(result)
                }
            } catch (ex: Exception) {
                ex.logException("TargetAds", "Create bitmap")
            }
        }
        super.onLoadResult(target, data)
    }
}
