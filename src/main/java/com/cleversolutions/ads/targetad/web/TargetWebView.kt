/*
 * Configures a WebView for API 21 and up with JavaScript, database, DOM storage and file access
 * enabled, and with cross-file and cross-origin access from file URLs turned off. Web content
 * debugging follows the debug-build flag. When a VideoEnabledWebChromeClient is set, the view
 * keeps a reference to it, reads the fullscreen state from it and hides its custom view when a
 * video ends. Ad clicks and crashes are passed to the attached PlayableAdActivity, and an error is
 * logged if none is attached.
 */
package com.cleversolutions.ads.targetad.web

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug

@RequiresApi(21)
internal class TargetWebView(context: Context) : WebView(context) {

    private var videoEnabledWebChromeClient: VideoEnabledWebChromeClient? = null
    /**
     * Set from outside; it stays null until an activity attaches, and while it is null, clicks and
     * crashes are only logged.
     */
    internal var activity: PlayableAdActivity? = null

    init {
        settings.apply {
            javaScriptEnabled = true
            databaseEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            setDisplayZoomControls(false)
            // Scripts of a file URL may not read other files or any other origin
            setAllowFileAccessFromFileURLs(false)
            setAllowUniversalAccessFromFileURLs(false)
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        overScrollMode = OVER_SCROLL_NEVER

        setWebContentsDebuggingEnabled(Debug.isDebugBuild)
    }

    val isVideoFullscreen: Boolean
        get() = videoEnabledWebChromeClient?.isVideoFullscreen ?: false

    @SuppressLint("SetJavaScriptEnabled")
    override fun setWebChromeClient(client: WebChromeClient?) {
        settings.javaScriptEnabled = true
        // A client of any other type leaves the stored reference unchanged.
        if (client is VideoEnabledWebChromeClient)
            videoEnabledWebChromeClient = client
        super.setWebChromeClient(client)
    }

    fun onUserClickedAd() {
        activity?.also {
            it.onClick(this)
        } ?: Debug.logError("TargetAds", "WebView Click ad but have no listener")
    }

    fun onCrashAd() {
        activity?.also {
            it.onViewClosed()
        } ?: Debug.logError("TargetAds", "WebView did crash ad but have no listener")
    }

    fun notifyVideoEnd() {
        // Posted to the main thread because hiding the custom view changes the view hierarchy.
        CallHandler.main {
            videoEnabledWebChromeClient?.onHideCustomView()
        }
    }

}
