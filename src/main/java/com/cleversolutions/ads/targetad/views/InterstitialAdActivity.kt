/*
 * Shows a full-screen interstitial ad from a cached item: either a static image (type 2) or a
 * local video file (type 4), drawn over a promo image taken from content's adApp selection 2.
 * createView must run first; it adds the views to RootLayout, starts any video, and then hands
 * over to super.createView. The MediaPlayer callbacks (prepared, completion, error) and the close
 * action lead into onVideoCompleted, which switches to the end screen with the promo image, a
 * restart button and a pulsing install button. restartVideo switches back to video. The inherited
 * staticMode flag is the shared state that tells onResume, onViewClosed, updateProgress and
 * onVideoCompleted whether the screen is playing video or showing the end state.
 */
package com.cleversolutions.ads.targetad.views

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.TargetAdExeption
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

import java.io.File
import java.io.FileInputStream

internal class InterstitialAdActivity : InterstitialBaseActivity(), MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /*
        Video View
    */

    private var videoPath: File? = null
    /**
     * Set only for cache type 4; stays null for static ads, so every use goes through a safe call.
     */
    private var videoView: VideoView? = null
    /**
     * Hidden while the video plays and shown on the end screen after completion.
     */
    private var restartView: Button? = null
    private var promoView: ImageView? = null

    /**
     * Throws TargetAdExeption before adding any views if the activity is disposed or the cache is
     * null; an unsupported type throws after the promo view has been added.
     */
    override fun createView(cache: CacheObject?, delaySeconds: Int, muted: Boolean) {
        if (disposed) {
            throw TargetAdExeption("InterstitialView create failed because view already disposed")
        }

        // Orientation picks the background tap target: in landscape the video view toggles the
        // info panel, and in portrait a blurred promo copy does.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // BG click
        val bgClick = View.OnClickListener {
            // Shows the panel when it is missing or not visible, and hides it otherwise, so each
            // tap flips its state.
            val info = bottomPanelView
            if (info == null || info.visibility != View.VISIBLE) showInfoGroup()
            else hideInfoGroup()
        }

        // Promotion view and button
        val promoCache = cache ?: throw TargetAdExeption("InterstitialView create failed because target cache is NULL")
        // Index 0 puts the promo at the back. Views inserted later at index 0 (video, then the
        // blurred background) end up behind it, which is why the promo is hidden during playback.
        val promoView = ImageView(this)
        this.promoView = promoView
        promoView.scaleType = ImageView.ScaleType.FIT_CENTER
        promoView.setOnClickListener(this)
        setPromoToImage(promoView, false)
        // A missing root only logs an error here; the video branch below throws in the same case.
        val root = findViewById<RelativeLayout>(com.cleversolutions.ads.android.R.id.RootLayout)
        if (root != null) {
            root.addView(promoView, 0, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            ))
        } else {
            Debug.logError("TargetAds", "Root Layout is NULL")
        }

        // Init content

        when (promoCache.type) {
            // Static ads start in the end state: no progress bar or mute button, and the install
            // button pulses at once.
            2 -> {
                staticMode = true
                updateTimer()
                progressBar?.visibility = View.GONE
                muteBtn?.visibility = View.GONE
                val animView = findViewById<ImageView>(com.cleversolutions.ads.android.R.id.InstallBtn)
                animView?.startAnimation(AnimationUtils.loadAnimation(this,
                    com.cleversolutions.ads.android.R.anim.endless_scalling))
            }
            4 -> {
                // Fails before any video view is built if the cache has no file path.
                videoPath = promoCache.getPathOrNull() ?: throw TargetAdExeption("Video cache path is NULL")
                val videoView = VideoView(this)
                videoView.setOnErrorListener(this)
                videoView.setOnCompletionListener(this)
                videoView.setOnPreparedListener(this)
                videoView.setVideoURI(Uri.fromFile(videoPath!!))
                // Only in landscape does tapping the video toggle the info panel.
                if (!isPortrait) videoView.setOnClickListener(bgClick)
                this.videoView = videoView

                // Restart button
                val size = (60f * Resources.getSystem().displayMetrics.density).toInt()
                // 60 dp square for the play button, for example 120 px at density 2.0, centred in
                // the root.
                val playLayout = RelativeLayout.LayoutParams(size, size)
                playLayout.addRule(RelativeLayout.CENTER_HORIZONTAL)
                playLayout.addRule(RelativeLayout.CENTER_VERTICAL)
                val restartBtn = Button(this)
                restartBtn.setBackgroundResource(com.cleversolutions.ads.android.R.drawable.btn_play)
                restartBtn.setOnClickListener { restartVideo() }
                restartView = restartBtn

                // Add views to root
                val layout = findViewById<RelativeLayout>(com.cleversolutions.ads.android.R.id.RootLayout)
                    ?: throw TargetAdExeption("Root Layout is NULL")
                // After this, the children are [promo, restart, ...]; the video inserted at 0
                // below gives [video, promo, restart, ...].
                layout.addView(restartView, 1, playLayout)
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                lp.addRule(RelativeLayout.CENTER_VERTICAL)
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                layout.addView(this.videoView, 0, lp)

                // Called before the player is prepared; onPrepared later sets the volume and caps
                // the timer.
                videoView.start()
                restartView?.visibility = View.GONE
                promoView.visibility = View.GONE
                progressBar?.progress = 0
            }
            else -> {
                // Any cache type other than 2 or 4 aborts creation.
                throw TargetAdExeption("InterstitialView create failed because target cache is not supported " + promoCache.typeName)
            }
        }

        if (cache != null) {
            // The blurred background is inserted at index 0, so it sits behind the video and the
            // promo.
            if (isPortrait) {
                // Blured BG for portrait
                val bgView = ImageView(this)
                setPromoToImage(bgView, true)
                bgView.setOnClickListener(bgClick)
                bgView.scaleType = ImageView.ScaleType.CENTER_CROP
                findViewById<RelativeLayout>(com.cleversolutions.ads.android.R.id.RootLayout)?.addView(
                    bgView, 0, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                    ))
            }
            // Install button
            findViewById<ImageView>(com.cleversolutions.ads.android.R.id.InstallBtn)?.setOnClickListener(this)
            // The base class setup runs only after all views for this type exist.
            super.createView(cache, delaySeconds, muted)
        } else throw TargetAdExeption("InterstitialView create failed because target cache is NULL")
    }

    override fun onResume() {
        super.onResume()
        // Resumes playback only if the video had not already finished or errored.
        if (!staticMode) videoView?.start()
    }

    /**
     * For a static ad, the close action goes to the base class. During video, it instead ends the
     * video, shows the end screen and sets the timer to 1 second.
     */
    override fun onViewClosed() {
        if (staticMode) super.onViewClosed()
        else {
            onVideoCompleted()
            secondsLeft = 1
            updateTimer()
        }
    }

    /*
                 Video Part
     */

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Keeps the prepared player so setMute can change its volume later.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer = mp
        mediaPlayer?.apply {
            try {
                val volume = if (muted) 0f else 1f
                setVolume(volume, volume)
            } catch (e: Throwable) {
                logException(e, "TargetAds")
            }
            // Check max duration
            secondsLeft = secondsLeft.coerceAtMost(duration / 1000)
        }
    }

    /**
     * The new volume is pushed to the player only while the video is playing; onPrepared reads
     * muted when playback is prepared again.
     */
    override fun setMute(mute: Boolean) {
        super.setMute(mute)

        if (videoView?.isPlaying == true) {
            val player = mediaPlayer
            if (player != null) {
                val volume = if (mute) 0f else 1f
                try {
                    player.setVolume(volume, volume)
                } catch (e: Throwable) {
                    logException(e, "TargetAds")
                }
            }
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        onVideoCompleted()
    }

    /**
     * staticMode makes this run once per playback: later calls return at once until restartVideo
     * clears the flag.
     */
    private fun onVideoCompleted() {
        if (staticMode) return
        staticMode = true
        content?.onCompletedView()
        // If the playable kit shows view 8, the method returns here and the video views are left
        // as they are.
        if (content?.adApp?.kit?.isPlayable == true && content?.tryCreateAndShowView(8) == true) return

        videoView?.stopPlayback()
        muteBtn?.visibility = View.GONE
        videoView?.visibility = View.GONE
        progressBar?.progress = 0
        promoView?.visibility = View.VISIBLE
        restartView?.visibility = View.VISIBLE

        // The end screen shows the info panel and restarts the install button pulse that
        // restartVideo clears.
        showInfoGroup()
        val animView = findViewById<ImageView>(com.cleversolutions.ads.android.R.id.InstallBtn)
        animView?.startAnimation(AnimationUtils.loadAnimation(this,
            com.cleversolutions.ads.android.R.anim.endless_scalling))
    }

    /**
     * Always returns true, so MediaPlayer does not go on to call onCompletion. Below API 19, with
     * MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_SYSTEM, the player is reset and plays the same file again
     * from a file descriptor; if that fails too, it ends as any other error. Every other error sets
     * the timer to 1 second and moves the screen to the end state on the main thread.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Retry with a file descriptor on API levels below 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            // The retry needs both the stored file and the failing player; otherwise it falls
            // through to the end state.
            val path = videoPath
            if (path != null && mp != null) try {
                // The player is in its Error state: reset takes it back to Idle, and the new source
                // needs the display again and a prepare before it plays. The player keeps its own
                // copy of the descriptor, so the stream is closed at once.
                mp.reset()
                FileInputStream(path).use { mp.setDataSource(it.fd) }
                mp.setDisplay(videoView?.holder)
                mp.prepare()
                mp.start()
                return true
            } catch (e: Throwable) {
                logException(e, "TargetAds", "Video retry")
            }
        }
        // The timer is set on the calling thread, and the view changes are posted to the main
        // thread.
        secondsLeft = 1
        Debug.logError("TargetAds", "Video show failed What: $what Extra $extra")
        CallHandler.main {
            try {
                onVideoCompleted()
                // After an error the end screen shows no replay button.
                restartView?.visibility = View.GONE
            } catch (e: Throwable) {
                logException(e, "TargetAds", "")
                // If building the end screen throws, the content is told the view closed.
                val content = InterstitialBaseActivity.content
                if (content != null) {
                    content.onClosedView()
                } else Debug.logError("TargetAds", "OnError Video View and Content handler is NULL")
            }
        }
        return true
    }

    /**
     * Progress is the played percentage, for example 3000 ms of 12000 ms gives 25.
     */
    override fun updateProgress() {
        super.updateProgress()
        if (disposed || staticMode) return
        val view = videoView
        if (view != null && view.isPlaying) progressBar?.apply {
            progress = (view.currentPosition.toFloat() / view.duration * 100f).toInt()
        }
    }

    /**
     * Clears staticMode so that completion, errors and onResume treat the screen as playing again,
     * and resets the timer to 1 second.
     */
    private fun restartVideo() {
        restartView?.visibility = View.GONE
        staticMode = false
        muteBtn?.visibility = View.VISIBLE
        videoView?.apply {
            visibility = View.VISIBLE
            start()
        }
        findViewById<View>(com.cleversolutions.ads.android.R.id.InstallBtn)?.clearAnimation()
        content?.onRestartView()
        secondsLeft = 1
        updateTimer()
        beginHidePannelDelay()
        promoView?.visibility = View.GONE
        videoView?.requestFocus()
    }

    /*
                 Common
     */

    private fun setPromoToImage(image: ImageView, blured: Boolean) {
        // The image comes from content's adApp selection 2, not from the cache passed to
        // createView, and it logs an error when no Bitmap is there.
        val cache = content?.adApp?.select(2)
        val bitmap = cache?.getContent() as? Bitmap
        if (bitmap == null) Debug.logError("TargetAds", "Promo cache is NULL")
        else image.setImageBitmap(if (blured) blurRenderScript(bitmap) else bitmap)
    }

    /**
     * Converts the source to ARGB_8888 to match the 4-byte U8_4 element. If the conversion throws,
     * it uses the original bitmap and only logs the error.
     */
    private fun blurRenderScript(smallBitmap: Bitmap): Bitmap {
        val newBitmap = try {
            smallBitmap.toARGB8888()
        } catch (e: Exception) {
            logException(e, "TargetAds")
            smallBitmap
        }

        val blurredBitmap = Bitmap.createBitmap(newBitmap.width, newBitmap.height, Bitmap.Config.ARGB_8888)
        val renderScript = RenderScript.create(this)

        val input = Allocation.createFromBitmap(renderScript, newBitmap)
        val output = Allocation.createFromBitmap(renderScript, blurredBitmap)

        val scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        scriptIntrinsicBlur.setInput(input)
        // Blur radius of 5 pixels.
        scriptIntrinsicBlur.setRadius(5f)
        scriptIntrinsicBlur.forEach(output)

        // The blurred pixels are copied back before the RenderScript context is destroyed.
        output.copyTo(blurredBitmap)
        renderScript.destroy()

        return blurredBitmap
    }

    /**
     * Copies the pixels through an int array into a new ARGB_8888 bitmap of the same size; for
     * example, 320x480 needs 153600 ints.
     */
    private fun Bitmap.toARGB8888(): Bitmap {
        val numPixels = width * height
        // Initialize a new int (Java data type) array with given array size.
        val pixels = IntArray(numPixels)
        // Copy pixels into array.
        this.getPixels(pixels, 0, width, 0, 0, width, height)
        // Create an ARGB_8888 bitmap and fill it with the copied pixels.
        val result = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }
}
