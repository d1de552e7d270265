/*
 * Shows a full-screen interstitial ad and reports its lifecycle to a ContentViewHandler held in
 * the companion object. onCreate sets up the window and widgets, then posts a call to the
 * handler's onViewCreated through CallHandler.main. createView starts a one-second repeating job
 * that counts secondsLeft down, and back or close can dismiss the ad only after that count drops
 * below zero. Clicks, closes and icon loads are passed to the handler. destroy clears the shared
 * handler and finishes the activity, so a later launch needs a new handler.
 */
package com.cleversolutions.ads.targetad.views

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.InterstitialViewHandler
import com.cleversolutions.ads.targetad.TargetAdExeption
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal abstract class InterstitialBaseActivity : Activity(), InterstitialViewHandler,
    View.OnClickListener {
    companion object {
        /**
         * Shared by every instance. If it is null at onCreate the activity finishes at once, and
         * destroy sets it back to null.
         */
        var content: ContentViewHandler? = null
    }

    protected var muteBtn: ImageButton? = null
    protected var closeBtn: Button? = null
    protected var bottomPanelView: LinearLayout? = null
    protected var appIconView: ImageView? = null
    protected var progressBar: ProgressBar? = null
    /**
     * Set only by destroy. It stops progress ticks, icon updates and panel hiding, and it stops
     * destroy from running twice.
     */
    protected var disposed = false
    /**
     * When true, the bottom panel is never hidden automatically. This class never changes it.
     */
    protected var staticMode = false
    /**
     * Countdown set by createView. The screen can close only once this is below zero, and it stops
     * dropping at -1.
     */
    protected var secondsLeft = 0
    protected var muted = false
    private var bottomPanelDelay: CallJob? = null
    private var mainProgressLoop: CallJob? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        // Android requires requestWindowFeature before setContentView, so the layout is set only
        // after the window setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.decorView.setBackgroundColor(Color.BLACK)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // Prevent Sleep
        setContentView(R.layout.activity_interstitial_ad)

        // Get the widgets reference from XML layout
        muteBtn = findViewById(R.id.MuteBtn)
        closeBtn = findViewById(R.id.CloseBtn)
        bottomPanelView = findViewById(R.id.BottomPanel)
        appIconView = findViewById(R.id.AppIconView)
        progressBar = findViewById(R.id.ProgressBar)
        bottomPanelView?.setOnClickListener(this)
        findViewById<View>(R.id.CloseBtnClick)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<View>(R.id.MuteBtnClick)?.setOnClickListener {
            setMute(!muted)
        }
        progressBar?.max = 100
        // Without a handler nothing could be reported, so the activity logs an error and finishes
        // instead.
        content?.let { handler ->
            CallHandler.main {
                handler.adApp?.kit?.getEscapeHtmlTitle()?.let { title ->
                    findViewById<TextView>(R.id.AppNameView)?.text = title
                }
                handler.onViewCreated(this@InterstitialBaseActivity)
            }
        } ?: run {
            Debug.logError("TargetAds", "InterstitialActivity create failed content handler is null")
            finish()
        }
    }

    /**
     * Does not call super, so the back key never closes the ad by itself. It closes only once the
     * countdown has ended and the view is not disposed.
     */
    override fun onBackPressed() {
        // Close Ads
        if (secondsLeft < 0 && !disposed) onViewClosed()
    }

    override fun onDestroy() {
        mainProgressLoop?.cancel()
        super.onDestroy()
    }

    /**
     * Throws if no handler is set, before any timer starts. Otherwise it reports the open, shows
     * the starting number and ticks every 1000 ms. A tick that throws logs the error, finishes the
     * activity and cancels the job, and the job also cancels itself once disposed.
     */
    override fun createView(cache: CacheObject?, delaySeconds: Int, muted: Boolean) {
        secondsLeft = delaySeconds
        val content = content
            ?: throw TargetAdExeption("InterstitialView open view received by content handler is null")
        content.onOpenedView()
        updateTimer()
        mainProgressLoop = CallHandler.repeating(1000L) {
            try {
                updateProgress()
            } catch (ex: Throwable) {
                logException(ex, "TargetAds")
                finish()
                mainProgressLoop?.cancel()
            }
            if (disposed) mainProgressLoop?.cancel()
        }
    }

    /**
     * The icon is set only when the cache is ready and holds a Bitmap; otherwise the path is
     * logged. The info panel is shown in every case, even for a null cache.
     */
    override fun onIconLoaded(iconCache: CacheObject?) {
        if (disposed) return
        iconCache?.let { cache ->
            if (cache.isReady) {
                val bitmap = cache.getContent() as? Bitmap
                if (bitmap != null) {
                    CallHandler.main {
                        appIconView?.setImageBitmap(bitmap)
                    }
                } else {
                    TargetAdManager.log("Banner Icon load failed at path: ${cache.getPathOrNull()}")
                }
            }
        }
        showInfoGroup()
        if (!staticMode) beginHidePannelDelay()
    }

    open fun onViewClosed() {
        val content = content
        if (content != null) content.onClosedView()
        else {
            Debug.logError(
                "TargetAds",
                "Interstitial activity close received but content handler is NULL."
            )
            finish()
        }
    }

    override fun setMute(mute: Boolean) {
        muted = mute
        if (mute) muteBtn?.setImageResource(R.drawable.btn_mute_off)
        else muteBtn?.setImageResource(R.drawable.btn_mute_on)
    }

    override fun onClick(v: View?) {
        val content = content
        if (content != null) content.onClickedView()
        else Debug.logError(
            "TargetAds",
            "Interstitial activity Click received but content handler is NULL."
        )
    }

    protected fun updateTimer() {
        // The close button shows "X" at zero or below and the remaining seconds otherwise.
        if (secondsLeft < 1) closeBtn?.text = "X"
        else closeBtn?.text = secondsLeft.toString()
    }

    /**
     * With delaySeconds 3, createView shows 3, then the ticks show 3, 2, 1 and X. secondsLeft
     * reaches -1 on the fourth tick, and after that onBackPressed can close the ad.
     */
    open fun updateProgress() {
        if (disposed) return

        // Decrease Seconds
        if (secondsLeft >= 0) {
            updateTimer()
            secondsLeft--
        }
    }

    /**
     * Destroy this view.
     */
    override fun destroy() {
        // Prevent Destroy twice
        if (disposed) return
        disposed = true
        // With the handler cleared, later clicks or closes on this activity only log an error.
        content = null
        finish()
    }

    protected
    fun hideInfoGroup() {
        if (disposed || staticMode) return
        // The panel is hidden only when the screen is not in portrait. In portrait it stays
        // visible and the pending timer has no effect.
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            bottomPanelDelay?.cancel()
            CallHandler.main { bottomPanelView?.visibility = View.GONE }
        }
    }

    protected
    fun showInfoGroup() {
        // Cancels any pending hide first, so an older timer cannot hide the panel that is being
        // shown.
        bottomPanelDelay?.cancel()
        CallHandler.main { bottomPanelView?.visibility = View.VISIBLE }
        if (!staticMode) beginHidePannelDelay()
    }

    protected
    fun beginHidePannelDelay() {
        // Only one hide job is kept, and each call replaces the last. The panel therefore hides
        // 5000 ms after the most recent call.
        bottomPanelDelay?.cancel()
        bottomPanelDelay = CallHandler.delay(5000L) {
            hideInfoGroup()
        }
    }
}
