/*
 * Shows a playable ad by placing the TargetWebView from a type 8 cache into the interstitial
 * layout. It reuses the base class for the countdown and close handling. createView checks the
 * cache and attaches the web view before handing off to the base class. Closing marks the cached
 * playable as NOT_LOADED and reports completion before the base close. destroy detaches the web
 * view and its activity link before the base teardown.
 */
package com.cleversolutions.ads.targetad.views

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.RequiresApi

import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.TargetAdExeption
import com.cleversolutions.ads.targetad.web.TargetWebView

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class PlayableAdActivity : InterstitialBaseActivity() {

    private var view: TargetWebView? = null

    override fun createView(cache: CacheObject?, delaySeconds: Int, muted: Boolean) {
        if (disposed)
            throw TargetAdExeption("PlayableView create failed because view already disposed!")

        // Hide Mute Button
        muteBtn?.visibility = View.GONE

        // Hide Progressbar
        progressBar?.visibility = View.GONE
        // The mute button and progress bar are hidden before these checks, so they stay hidden
        // even if a check throws. Any throw here comes before super.createView, so no open is
        // reported.
        if (cache == null)
            throw TargetAdExeption("PlayableView create failed because target cache is NULL!")
        // 8 is the playable cache type
        if (cache.type != 8)
            throw TargetAdExeption("PlayableView create failed because target cache is not Playable type: ${cache.typeName}")

        val view = cache.getContent() as? TargetWebView
            ?: throw TargetAdExeption("PlayableView create failed because cache handler have no WebView instance!")
        this.view = view
        // Gives the web view a reference back to this activity; destroy clears it.
        view.activity = this

        // Add View to root layout
        val rootLayout = findViewById<RelativeLayout>(R.id.RootLayout) ?: throw TargetAdExeption("Root Layout is NULL")
        // Index 0 places the web view beneath the layout's controls, keeping close and panel on
        // top.
        rootLayout.addView(view, 0, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        ))

        findViewById<ImageView>(R.id.InstallBtn)?.setOnClickListener {
            // A tap while the panel is hidden only reveals the panel. A tap while it is visible
            // counts as an ad click.
            if (bottomPanelView?.visibility == View.VISIBLE)
                this@PlayableAdActivity.onClick(it)
            else
                this@PlayableAdActivity.showInfoGroup()
        }
        super.createView(cache, delaySeconds, muted)
    }

    override fun onViewClosed() {
        content?.apply {
            // Reset the code of the cached playable
            adApp?.find(8)?.code = CacheObject.NOT_LOADED
            // Completion is reported before super.onViewClosed sends the close event.
            onCompletedView()
        }
        super.onViewClosed()
    }

    override fun destroy() {
        findViewById<RelativeLayout>(R.id.RootLayout)?.removeView(view)
        // Skipped once disposed, so a repeated destroy only removes the view again.
        if (!disposed) view?.activity = null
        super.destroy()
    }
}
