/*
 * Moves a web page's HTML5 fullscreen video into a host container and back again. onShowCustomView
 * stores the view and its callback, hides the non-video view and shows the host. onHideCustomView
 * reverses these steps and clears that state. A VideoView child reports its player events here,
 * which drive the loading view and close fullscreen on completion; for other children a script
 * watches the page video's end. onBackPressed closes fullscreen before the host handles the key.
 */
package com.cleversolutions.ads.targetad.web

import android.media.MediaPlayer
import android.os.Build
import android.view.SurfaceView
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.annotation.RequiresApi

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
internal open class VideoEnabledWebChromeClient(
    private val activityNonVideoView: View? = null,
    private val activityVideoView: ViewGroup? = null,
    private val loadingView: View? = null,
    private val webView: TargetWebView? = null,
) : WebChromeClient(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

    /**
     * Called with true after a custom view is shown and with false after it is hidden.
     */
    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    var isVideoFullscreen: Boolean = false
        private set
    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null
    private var videoViewContainer: FrameLayout? = null
    private var videoViewCallback: CustomViewCallback? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
        toggledFullscreenCallback = callback
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Views other than FrameLayout are ignored, so fullscreen stays false and no callback is
        // stored or called.
        if (view !is FrameLayout) {
            return
        }
        val focusedChild = view.focusedChild
        isVideoFullscreen = true
        videoViewContainer = view
        videoViewCallback = callback
        activityNonVideoView?.visibility = INVISIBLE
        activityVideoView?.addView(videoViewContainer, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        activityVideoView?.visibility = VISIBLE
        if (focusedChild is VideoView) {
            focusedChild.setOnPreparedListener(this)
            focusedChild.setOnCompletionListener(this)
            focusedChild.setOnErrorListener(this)
        } else if (webView != null) {
            val settings = webView.settings
            // The script takes the first video element and, once per element, adds an ended
            // listener that navigates to an internal scheme URL, so the WebView side can detect
            // the end of playback.
            if (settings.javaScriptEnabled && focusedChild is SurfaceView) {
                var js = "javascript:"
                js += "var _ytrp_html5_video_last;"
                js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];"
                js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {"
                js += "_ytrp_html5_video_last = _ytrp_html5_video;"
                js += "function _ytrp_html5_video_ended() {"
                js += "window.location.href = 'uniwebviewinternal://__uniwebview_internal_video_end';"
                js += "}"
                js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);"
                js += "}"
                webView.loadUrl(js)
            }
        }
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onShowCustomView(
        view: View,
        requestedOrientation: Int,
        callback: CustomViewCallback,
    ) {
        // The requested orientation is dropped, so both overloads take the same path.
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        // The guard makes repeat calls no-ops, for example when a completion event arrives after
        // back has already closed the view.
        if (isVideoFullscreen) {
            activityVideoView?.visibility = INVISIBLE
            activityVideoView?.removeView(videoViewContainer)

            activityNonVideoView?.visibility = VISIBLE

            // Chromium callbacks are not notified of the hidden view
            videoViewCallback?.let {
                // The check matches a substring of the callback's class name, so any class whose
                // package path contains chromium is skipped.
                if (!it::class.java.name.contains(".chromium.")) {
                    videoViewCallback?.onCustomViewHidden()
                }
            }
            isVideoFullscreen = false
            videoViewContainer = null
            videoViewCallback = null
            toggledFullscreenCallback?.toggledFullscreen(false)
        }
    }

    override fun getVideoLoadingProgressView(): View? {
        // The supplied loading view is made visible each time it is returned. Only onPrepared
        // hides it again, and that runs only on the VideoView path.
        return if (loadingView != null) {
            loadingView.visibility = VISIBLE
            loadingView
        } else {
            super.getVideoLoadingProgressView()
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        loadingView?.visibility = INVISIBLE
    }

    override fun onCompletion(mp: MediaPlayer) {
        onHideCustomView()
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call
        // onCompletion, which closes fullscreen.
        return false
    }

    fun onBackPressed(): Boolean {
        // Returns true when the back press was used to leave fullscreen, so the caller should not
        // handle it further.
        return if (isVideoFullscreen) {
            onHideCustomView()
            true
        } else {
            false
        }
    }
}
