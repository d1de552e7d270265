package com.cleversolutions.ads.targetad.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

/**
 * Answers one URL the playable page navigates to, in place of the WebView loading it. Each check
 * looks at the URL scheme only and returns true when the URL is handled here; false lets the next
 * check, and in the end the WebView itself, take it.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class URLLoadingResponser(private val webView: TargetWebView, private val url: String) {

    private val uri: Uri = Uri.parse(url)

    /**
     * Lower-case scheme, or empty when the URL has none.
     */
    private val scheme: String = uri.scheme?.lowercase() ?: ""

    /**
     * Handles the internal scheme written by the page scripts of VideoEnabledWebChromeClient. The
     * video end event leaves fullscreen video; other events of this scheme are only logged. Every
     * URL of this scheme is consumed.
     */
    fun canResponseBuiltinScheme(): Boolean {
        if (scheme != builtinScheme) return false
        if (url.contains(videoEndEvent)) webView.notifyVideoEnd()
        else TargetAdManager.log("Playable internal event not supported: $url")
        return true
    }

    /**
     * Starts the app an intent:// URL names. With no app for it, the fallback URL from the intent
     * (S.browser_fallback_url) is loaded in the WebView instead. Every intent:// URL is consumed,
     * because the WebView cannot load that scheme.
     */
    fun handleWithIntent(): Boolean {
        if (scheme != "intent") return false
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: Throwable) {
            logException(e, "TargetAds", "Playable invalid intent URL: $url")
            return true
        }
        if (startActivity(intent)) return true
        val fallback = intent.getStringExtra(fallbackUrlExtra)
        if (!fallback.isNullOrEmpty()) {
            TargetAdManager.log("Playable intent has no app and loads fallback: $fallback")
            webView.loadUrl(fallback)
        }
        return true
    }

    /**
     * True when the URL uses a scheme defined for playable ads to talk to the SDK (see
     * [definedSchemes]). The caller decides what the message means, e.g. "Clicked".
     */
    fun canResponseDefinedScheme(): Boolean {
        if (scheme !in definedSchemes) return false
        TargetAdManager.log("Playable message: $url")
        return true
    }

    /**
     * Opens a URL of any scheme the WebView cannot load itself (market:, tel:, mailto: and so on)
     * with the app that handles it. Web schemes return false so the WebView loads them. A URL no
     * app can open is consumed and logged, so the playable page stays.
     */
    fun handleWithThirdPartyApp(): Boolean {
        if (scheme.isEmpty() || scheme in webSchemes) return false
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        return true
    }

    /**
     * Starts from the playable activity when the view is shown, otherwise from the view's own
     * context as a new task. False when no app takes the intent.
     */
    private fun startActivity(intent: Intent): Boolean {
        val context = webView.activity ?: webView.context
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            TargetAdManager.log("Playable opened URL with app: $url")
            true
        } catch (e: Throwable) {
            Debug.logError("TargetAds", "Playable URL has no app to open: $url ${e.localizedMessage}")
            false
        }
    }

    companion object {
        private const val builtinScheme = "uniwebviewinternal"
        private const val videoEndEvent = "__uniwebview_internal_video_end"
        private const val fallbackUrlExtra = "browser_fallback_url"
        private val definedSchemes = arrayOf("uniwebview")
        private val webSchemes = arrayOf("http", "https", "file", "about", "data", "javascript", "blob")
    }
}
