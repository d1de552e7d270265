/*
 * Shows an app-promotion banner: setContent inflates the banner layout once and fills in the app
 * name, icon and an optional background image. Each time the view becomes visible, the install
 * button gets an endless scale animation, and a looping ValueAnimator starts if a background is
 * shown. Each tick of that animator calls onAnimationUpdate, which scales and pans the background
 * through its image matrix. Hiding or detaching the view cancels the animator, clicks are passed
 * to the provider, and destroy drops the views and clears the background bitmap.
 */
package com.cleversolutions.ads.targetad.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

class TargetView(context: Context?, private val provider: TargetAdProvider.Banner) :
    RelativeLayout(context), View.OnClickListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * All four view references stay null until the first setContent, and destroy resets
     * appNameView to null, so the next setContent inflates the layout again.
     */
    private var appNameView: TextView? = null
    private var appIconView: ImageView? = null
    private var backgroundView: ImageView? = null
    private var installBtn: ImageView? = null
    /**
     * Background pan animator; it is only created when the view becomes visible with the
     * background shown, and it is cancelled and nulled on detach or after a failed update.
     */
    private var bgAnim: ValueAnimator? = null

    fun destroy() {
        appNameView = null
        appIconView = null
        backgroundView?.apply {
            if (visibility == VISIBLE) {
                // Release the background image on the main thread
                CallHandler.main {
                    setImageBitmap(null)
                }
            }
        }
    }

    fun setContent(appName: String, appIcon: Bitmap, backgroundImage: Bitmap?) {
        // A null appNameView means the layout has not been inflated or destroy has run, so older
        // children are removed before the new layout is added.
        if (appNameView == null) {
            // New creation and Initialization UI for animate Banner
            removeAllViews()
            val view = RelativeLayout.inflate(context, R.layout.target_banner_ad, null)
            // The click listener is on the inflated root, so a tap anywhere on the banner reaches
            // onClick.
            view.setOnClickListener(this)
            appNameView = view.findViewById(R.id.AppNameView)
            appIconView = view.findViewById(R.id.AppIconView)
            backgroundView = view.findViewById(R.id.BackgroundView)
            installBtn = view.findViewById(R.id.InstallBtn)
            addView(view)
        }

        appNameView?.apply {
            text = appName
        }
        appIconView?.apply {
            setImageBitmap(appIcon)
        }
        backgroundView?.apply {
            // With no image, the background is GONE, and onVisibilityChanged then skips the pan
            // animator.
            if (backgroundImage == null) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                setImageBitmap(backgroundImage)
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (visibility == VISIBLE) {
            // The button is looked up by id instead of through installBtn, so this still works
            // after destroy or before setContent.
            findViewById<ImageView>(R.id.InstallBtn)?.apply {
                startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.endless_scalling
                    )
                )
            }

            val bg = backgroundView
            if (bg != null && bg.visibility == VISIBLE) {
                // Visible can be reported again with no hide between: the running pan is replaced
                bgAnim?.cancel()
                bgAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                    addUpdateListener(this@TargetView)
                    // One sweep from 0 to 1 takes 6 seconds and REVERSE plays it back, so a full
                    // back-and-forth pan lasts 12 seconds and repeats until cancelled.
                    duration = 6000L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
        } else {
            bgAnim?.cancel()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onDetachedFromWindow() {
        bgAnim?.cancel()
        bgAnim = null
        super.onDetachedFromWindow()
    }

    override fun onClick(v: View?) {
        provider.clickAction()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            backgroundView?.apply {
                // Content size excludes padding, because the image matrix places the drawable
                // inside the padded area.
                val cWidth = width - paddingLeft - paddingRight
                val cHeight = height - paddingTop - paddingBottom
                val drawableWidth = drawable.intrinsicWidth
                val drawableHeight = drawable.intrinsicHeight
                val currentProgress = animation.animatedValue as Float
                val xOffset: Float
                val yOffset: Float
                val ratio: Float
                // Scale to fill and pan along the axis that overflows the view
                if (drawableWidth * cHeight > cWidth * drawableHeight) {
                    ratio = cHeight / drawableHeight.toFloat()
                    xOffset = (cWidth - drawableWidth * ratio) * currentProgress
                    yOffset = 0f
                } else {
                    ratio = cWidth / drawableWidth.toFloat()
                    yOffset = (cHeight - drawableHeight * ratio) * currentProgress
                    xOffset = 0f
                }
                val mMatrix = Matrix()
                mMatrix.postScale(ratio, ratio)
                // Offsets are rounded to whole pixels before translating.
                mMatrix.postTranslate(
                    Math.round(xOffset).toFloat(),
                    Math.round(yOffset).toFloat()
                )
                imageMatrix = mMatrix
            }
        } catch (e: Throwable) {
            // A failing update is logged and the animator is stopped and dropped, so the same
            // exception does not repeat on every frame.
            logException(e, "TargetAds")
            bgAnim?.cancel()
            bgAnim = null
        }
    }
}
