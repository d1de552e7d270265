/*
 * Provides file-backed caching for content entries: it maps an entry to a file under the temporary
 * cache folder, downloads into it, and derives the entry's code from whether that file exists.
 * Only one download per handler runs at a time, and a new one may start at most every 20 seconds.
 * onLoadResult clears the running loader so that the next load can proceed.
 */
package com.cleversolutions.ads.targetad

import android.annotation.SuppressLint
import android.os.SystemClock
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import java.io.File

internal open class CacheDefaultHandler : CacheHandler {

    /**
     * Running download, kept until onLoadResult so load can check whether it is done.
     */
    @Transient
    private var loader: ContentCacheLoadable? = null
    /**
     * Uptime in milliseconds before which no new download may start.
     */
    @Transient
    private var validLoadTime = 0L

    /**
     * Resets the code to not loaded only when a file was actually removed.
     */
    override fun delete(target: CacheObject) {
        try {
            val path = target.getPathOrNull()
            if (path != null && path.exists()) {
                TargetAdManager.log("delete cache " + target.typeName + " content: " + path)
                path.delete()
                target.code = CacheObject.NOT_LOADED
            }
        } catch (ex: Throwable) {
            ex.logException("delete cached " + target.typeName)
        }
    }

    override fun getContent(target: CacheObject): Any? {
        return null
    }

    /**
     * Icons, promos and videos each get their own extension; every other type gets no path from
     * this method. The name joins alias, suffix and extension, with a "+0" suffix dropped, so
     * alias "game" with suffix "+0" gives game.icon. A missing app or a failure while building the
     * path marks the entry invalid.
     */
    override fun getPathOrNull(target: CacheObject): File? {
        val extension = when (target.type) {
            1 -> ".icon"
            2 -> ".texture"
            4 -> videoFormat
            else -> return null
        }
        val app = target.app
        if (app == null) {
            target.code = CacheObject.INVALID
            return null
        }
        try {
            val folder = File(TargetAdManager.getTemporaryCachePath(), cacheFolder)
            folder.mkdirs()
            val suffix = if (app.suffix == "+0") "" else app.suffix
            return File(folder, app.alias + suffix + extension)
        } catch (ex: SecurityException) {
            Debug.logError("TargetAds", "Get path" + ex.localizedMessage)
        } catch (ex: Throwable) {
            ex.logException("TargetAds")
        }
        target.code = CacheObject.INVALID
        return null
    }

    @SuppressLint("MissingPermission")
    override fun load(target: CacheObject) {
        val localPath = target.getPathOrNull()
        if (localPath == null) {
            target.onLoadResult(CacheObject.INVALID, "Cache path is NULL", null)
            return
        }

        val activity = CAS.weakActivity
        if (activity == null || !activity.internetReachability) {
            target.onLoadResult(CacheObject.NETWORK_ERROR, "No net", null)
            return
        }

        // While a download is still running, this returns without calling onLoadResult, so this
        // call produces no result.
        val loader = loader
        if (loader != null) {
            if (!loader.isDone) {
                TargetAdManager.log("Cache still loading and wait are done.")
                return
            }
        }
        val time = SystemClock.uptimeMillis()
        if (validLoadTime > time) {
            target.onLoadResult(CacheObject.NETWORK_ERROR, "Request cannot be so often. Please wait.", null)
            return
        }
        val app = target.app
        if (app == null) {
            target.onLoadResult(CacheObject.INVALID, "Cache App is NULL", null)
            return
        }
        // Set before the URL is built, so a call that fails below still counts toward the 20
        // second wait.
        validLoadTime = time + 20_000

        var url = app.kit?.getContent(target.type)
        if (url.isNullOrEmpty() || url == "default") {
            val extension = when (target.type) {
                2 -> imageFormat
                4 -> videoFormat
                else -> {
                    target.onLoadResult(CacheObject.INVALID, "Not supported cache " + target.typeName, null)
                    return
                }
            }
            url = ftpRoot + app.alias + app.suffix + extension
        } else if (!url.startsWith("http")) {
            url = "https://$url"
        }
        try {
            this.loader = ContentCacheLoadable(url, localPath, target)
            this.loader!!.execute()
        } catch (ex: Throwable) {
            ex.logException("TargetAds")
            target.onLoadResult(CacheObject.INVALID, ex.localizedMessage, null)
            this.loader = null
        }
    }

    /**
     * Invalid stays invalid. A ready entry whose file has vanished turns invalid, and an existing
     * file makes the entry ready. A missing file on an entry not marked ready is not treated as an
     * error.
     */
    override fun validate(target: CacheObject): String? {
        if (target.code == CacheObject.INVALID) {
            return target.typeName + " Invalid"
        }
        val path = getPathOrNull(target)
        if (path == null || !path.exists()) {
            if (target.isReady) {
                TargetAdManager.warning("validContent: " + target.typeName + " set Ready but file not found " + path)
                target.code = CacheObject.INVALID
                return target.typeName + " Cache file not found"
            }
        } else {
            target.code = CacheObject.READY
        }
        return null
    }

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        loader = null
    }

    companion object {
        private const val ftpRoot = "https://cdn.example/data/HomeVideoAd/"
        private const val imageFormat = ".jpg"
        private const val videoFormat = ".mp4"
        private const val cacheFolder = "/targetadcache/"
    }
}
