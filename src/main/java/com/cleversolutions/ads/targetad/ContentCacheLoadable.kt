/*
 * Downloads one URL on an AsyncTask background thread and stores the content in a cache file for a
 * CacheObject. action creates the file, opens an HttpURLConnection and maps the outcome to a
 * CacheObject code and message. doInBackground then writes in-memory bytes to the file and hands
 * the code, message and data to the target through CallHandler.nextFrame. For type 4
 * (isVideoCache), content is streamed straight to the file; other types are held in memory first.
 */
package com.cleversolutions.ads.targetad

import android.os.AsyncTask
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

internal class ContentCacheLoadable(
    private val url: String,
    private val cachePath: File,
    private val target: CacheObject
) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Downloaded bytes for non-video types, an empty array after a video download, and null when
     * the download failed; passed to the target as is.
     */
    private var data: ByteArray? = null
    /**
     * False when the file could not be created; for non-video types the download still runs but
     * nothing is written.
     */
    private var validWrite = false

    val isDone: Boolean
        get() = status == Status.FINISHED

    private val isVideoCache: Boolean
        get() = target.type == 4

    /**
     * Yields READY on HTTP 200, INVALID for 404, a bad URL, an unknown host or any other throw,
     * and NETWORK_ERROR for other status codes or a socket timeout.
     */
    private fun action(): Pair<Int, String?> {
        try {
            cachePath.parentFile?.mkdirs()
            cachePath.createNewFile()
            validWrite = true
        } catch (e: Throwable) {
            logException(e, "TargetAds", "Create cache: $url")
            if (isVideoCache) {
                return Pair(CacheObject.INVALID, "Create cache${e.localizedMessage}")
            }
            validWrite = false
        }

        val loadUrl: URL = try {
            URL(url)
        } catch (e: MalformedURLException) {
            logException(e, "TargetAds", "Invalid URL: $url")
            return Pair(CacheObject.INVALID, "Invalid URL ${e.localizedMessage}")
        }

        val connection = try {
            loadUrl.openConnection() as HttpURLConnection
        } catch (e: Throwable) {
            logException(e, "TargetAds", "Invalid connection: $url")
            return Pair(CacheObject.INVALID, "Invalid connection ${e.localizedMessage}")
        }

        try {
            // HttpURLConnection takes milliseconds: 80 s to connect, 180 s to read.
            connection.connectTimeout = 80000
            connection.readTimeout = 180000
            // The status is read first: the input stream throws for an error status such as 500.
            val statusCode = connection.responseCode
            return if (statusCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { stream ->
                    data =
                        if (isVideoCache) {
                            // Video content is streamed straight to the cache file
                            FileOutputStream(cachePath).use {
                                stream.copyTo(it)
                            }
                            ByteArray(0)
                        } else {
                            stream.readBytes()
                        }
                    TargetAdManager.log("Download complete: $url")
                    Pair(CacheObject.READY, null)
                }
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Pair(CacheObject.INVALID, "Not Found content")
            } else {
                Pair(CacheObject.NETWORK_ERROR, "Response code:$statusCode")
            }
        } catch (e: UnknownHostException) {
            logException(
                e,
                "TargetAds",
                "Download failed: ${e.localizedMessage} invalid host\n$url"
            )
            return Pair(CacheObject.INVALID, "Invalid host")
        } catch (e: SocketTimeoutException) {
            logException(
                e, "TargetAds",
                "Download failed: ${e.localizedMessage} bad internet connection\n$url"
            )
            return Pair(CacheObject.NETWORK_ERROR, "Bad internet connection")
        } catch (e: Throwable) {
            logException(e, "TargetAds", "Download failed: ${e.localizedMessage}\n$url")
            return Pair(CacheObject.INVALID, e.localizedMessage)
        } finally {
            // Runs on every return from the try, and a disconnect failure is only logged so it
            // cannot replace the result.
            try {
                connection.disconnect()
            } catch (e: Throwable) {
                logException(e, "TargetAds", "Disconnect loaded cache")
            }
        }
    }

    override fun doInBackground(vararg params: Unit) {
        TargetAdManager.log("Download: $url\nto: $cachePath")
        val result = action()
        // A write failure is only logged, so the target can still receive READY and the bytes when
        // the file was not written.
        if (validWrite && !isVideoCache) {
            data?.let {
                try {
                    cachePath.writeBytes(it)
                } catch (e: Throwable) {
                    logException(e, "TargetAds", "cache data")
                }
            }
        }
        CallHandler.nextFrame {
            target.onLoadResult(result.first, result.second, data)
        }
    }
}
