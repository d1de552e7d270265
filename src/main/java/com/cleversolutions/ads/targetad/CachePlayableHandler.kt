/*
 * Loads a playable ad URL into a reusable TargetWebView and reports the result to the CacheObject
 * through onLoadResult, acting as both the cache handler and the page's WebViewClient. load marks
 * the handler busy and creates or reuses the WebView on the main thread. The WebView callbacks
 * then share the flags: onPageStarted resets them, error callbacks report failure through
 * callError, and onPageFinished reports READY only if no error came in, then ends the load.
 * Nothing is written to disk; the loaded WebView is the cached content.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.targetad.web.TargetWebView
import com.cleversolutions.ads.targetad.web.URLLoadingResponser
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug

import java.io.File

internal class CachePlayableHandler : WebViewClient(), CacheHandler {

    /**
     * Created by the first load and reused by later ones; delete destroys it and sets it back to
     * null.
     */
    @Transient
    private var view: TargetWebView? = null
    /**
     * True from load until onPageFinished; blocks a second load and makes callError ignore errors
     * that arrive after the load ended.
     */
    @Transient
    private var loading = false
    @Transient
    private var target: CacheObject? = null

    /**
     * Set by onPageStarted and cleared by callError, so onPageFinished reports READY only when no
     * error was reported in between.
     */
    @Transient
    private var loadingSuccess = false
    /**
     * Set when an SSL error cancels a request; onPageFinished then reports INVALID instead of
     * READY.
     */
    @Transient
    private var sslError = false
    @Transient
    private var userStopped = false

    /**
     * Returns null when the playable can be used, otherwise a reason, marking the target INVALID
     * for an empty URL or an API below 21. A target that claims to be ready while no WebView
     * exists is reset to NOT_LOADED, because the content lives only in that WebView. The !! calls
     * throw if the target has no app or kit.
     */
    override fun validate(target: CacheObject): String? {
        val url = target.app!!.kit!!.playable
        if (url.isNullOrEmpty()) {
            target.code = CacheObject.INVALID
            TargetAdManager.log("Playable cache are invalid with empty URL")
            return " Playable URL is empty"
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Playable not supported API < 21
            target.code = CacheObject.INVALID
            TargetAdManager.log("Playable cache are not supported for API version min API 21")
            return " Min API 21"
        }
        if (target.code == CacheObject.INVALID) return " Playable Invalid"
        if (target.isReady && view == null) {
            target.code = CacheObject.NOT_LOADED
        }
        return null
    }

    override fun delete(target: CacheObject) {
        view?.apply {
            clearCache(true)
            destroy()
        }
        view = null
    }

    override fun load(target: CacheObject) {
        // A load already in progress is not restarted, and the new target is not stored.
        if (loading) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Playable not supported API < 21
            target.code = CacheObject.INVALID
            TargetAdManager.log("Playable cache are not supported for API version min API 21")
            target.onLoadResult(CacheObject.INVALID, " Min API 21", null)
            return
        }
        val url = target.app?.kit?.playable
        if (url.isNullOrEmpty()) {
            target.onLoadResult(CacheObject.INVALID, "Playable cache load canceled because URL is empty", null)
            return
        }
        val validURL = if (url.startsWith("http")) {
            url
        } else {
            "https://$url"
        }
        // Set before posting to the main thread so a load call made in between returns early.
        loading = true
        this.target = target
        CallHandler.main {
            val view = view
            if (view != null) {
                (view.parent as? ViewGroup)?.removeView(view)
                view.loadUrl(validURL)
            } else {
                this.view = TargetWebView(CAS.weakActivity!!.context).apply {
                    webViewClient = this@CachePlayableHandler
                    loadUrl(validURL)
                }
            }
        }
    }

    override fun getContent(target: CacheObject) = view

    override fun getPathOrNull(target: CacheObject): File? = null

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // data not used
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Debug.logError("TargetAds", "WebClient onReceivedSslError. Error url: ${error.url} Error type: ${error.primaryError}")
        sslError = true
        // Cancelling stops the request; the failure is reported only when the page finishes.
        handler.cancel()
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // From API 23 the overload below reports errors, so each error reaches callError only
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) callError(errorCode, description)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // As for HTTP errors, only a main-frame failure fails the load; a failed image or script
        // of the page does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null && request?.isForMainFrame == true)
            callError(error.errorCode, error.description.toString())
    }

    /**
     * Does nothing once the load has ended. ERROR_FILE_NOT_FOUND and ERROR_CONNECT are
     * WebViewClient codes; HTTP status codes fall to the else branch, so a 404 from
     * onReceivedHttpError becomes "Error  code : 404" with the empty message.
     */
    private fun callError(code: Int, message: String) {
        if (!loading) return
        loadingSuccess = false
        when (code) {
            ERROR_FILE_NOT_FOUND -> {
                // The only error reported as INVALID.
                target?.onLoadResult(CacheObject.INVALID, "Not Found", null)
            }
            ERROR_CONNECT -> {
                // Connect error
                target?.onLoadResult(CacheObject.NETWORK_ERROR, "Connect", null)
            }
            else -> {
                target?.onLoadResult(CacheObject.NETWORK_ERROR, "Error $message code : $code", null)
            }
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        // Only main-frame HTTP errors fail the load, and only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame)
            callError(errorResponse.statusCode, "")
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // An error already reported leaves loadingSuccess false, so nothing more is sent; clearing
        // loading afterwards keeps any later callback from reporting again.
        if (loadingSuccess && loading) {
            if (sslError) {
                Debug.logError("TargetAds", "WebClient onReceivedError for url: $url Error Code: -1202 Error: ssl error")
                target?.onLoadResult(CacheObject.INVALID, "ssl error", null)
            } else if (userStopped) {
                Debug.logError("TargetAds", "WebClient onReceivedError for url: $url Error Code: 999 Error: Operation cancelled.")
            } else target?.onLoadResult(CacheObject.READY, null, null)
        }
        loading = false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Every page start, including a new load on the reused WebView, clears the flags from the
        // previous page.
        loadingSuccess = true
        userStopped = false
        sslError = false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false

        val webView = this.view ?: return false
        val responser = URLLoadingResponser(webView, url)
        // Handlers are tried in order and the first that accepts wins; a defined-scheme URL
        // containing "Clicked" is also counted as an ad click. Returning false lets the WebView
        // navigate itself.
        return when {
            responser.canResponseBuiltinScheme() -> true
            responser.handleWithIntent() -> true
            responser.canResponseDefinedScheme() -> {
                if (url.contains("Clicked")) webView.onUserClickedAd()
                true
            }
            responser.handleWithThirdPartyApp() -> true
            else -> false
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Only a renderer crash with a live WebView is handled here: the ad is told it crashed and
        // returning true keeps the app process alive; otherwise the default handling applies.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash()) {
            this.view?.let {
                it.onCrashAd()
                return true
            }
            super.onRenderProcessGone(view, detail)
        } else super.onRenderProcessGone(view, detail)
    }
}
