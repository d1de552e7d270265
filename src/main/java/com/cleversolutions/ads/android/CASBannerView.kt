/*
 * Hosts a mediated banner ad inside a RelativeLayout, with a small "AD" label placed beside it.
 * The view turns its own visibility changes into show and hide requests on a MediationManager,
 * which comes from the constructor or, lazily, from CAS.manager. It passes its inner Handler to
 * that manager as the callback. The manager reports back through Handler.onShown, which moves the
 * ad's view into this layout under a generated id, and through onClosed, which queues the view's
 * removal on the main thread. Every listener callback is forwarded inside a try/catch, so a
 * throwing listener is only logged.
 */
package com.cleversolutions.ads.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

class CASBannerView : RelativeLayout {

    constructor(
        context: Context
    ) : this(context, null, 0, null)

    constructor(
        context: Context,
        manager: MediationManager
    ) : this(context, null, 0, manager)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0, null)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : this(context, attrs, defStyleAttr, null)

    /**
     * Handler and labelWidth must exist before addView, because getLabelLayoutParams reads both.
     * ready stays false until the end, so a GONE visibility callback that arrives before
     * construction finishes does not call hide.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, manager: MediationManager?)
            : super(context, attrs, defStyleAttr) {
        handler = Handler(this, null, getContext())
        currPosition = AdPosition.Center
        this.manager = manager;
        val resources = context.resources
        labelWidth = resources.getDimension(R.dimen.ad_label_width).toInt()
        addView(handler.labelView, getLabelLayoutParams())
        if (attrs != null) {
            val array = context.obtainStyledAttributes(
                attrs,
                R.styleable.CASBannerView,
                defStyleAttr,
                0
            )
            // A bannerSize attribute of 0, or no attribute at all, leaves the size untouched. Any
            // other value is used as an index into AdSize.values(); for example, 2 selects the
            // third constant.
            val sizeIndex = array.getInt(R.styleable.CASBannerView_bannerSize, 0)
            if (sizeIndex != 0) {
                setSize(AdSize.values()[sizeIndex])
            }
        }
        ready = true
    }

    /**
     * Null until it is set here or filled from CAS.manager by prepareManager on first use.
     */
    var manager: MediationManager?

    fun setListener(listener: AdCallback?) {
        handler.listener = listener
    }

    fun getListener(): AdCallback? {
        return handler.listener
    }

    private val handler: Handler
    private var currPosition: AdPosition
    private val labelWidth: Int
    private var ready = false

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Debug.log("BannerAdView.onVisibilityChanged $visibility")
        // Reacts only when the reported visibility matches this view's own visibility. INVISIBLE
        // neither shows nor hides, and GONE hides only after construction has completed.
        if (this.visibility == visibility) {
            if (visibility == VISIBLE) {
                handler.show()
            } else if (ready && visibility == GONE) {
                handler.hide()
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        Debug.log("BannerAdView.onWindowVisibilityChanged $visibility")
        // Requests the ad again when the window becomes visible, but only if the handler was last
        // told to show rather than hide.
        if (ready && this.visibility == visibility && visibility == VISIBLE && handler.visible) {
            handler.show()
        }
    }

    fun getPosition(): AdPosition {
        return currPosition
    }

    fun setPosition(value: AdPosition) {
        currPosition = value
        // Posted so that gravity and the label's params are applied on the UI thread later.
        // currPosition is read when the runnable runs, so several quick calls all settle on the
        // last value.
        post {
            gravity = when (currPosition) {
                AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdPosition.TopRight -> Gravity.TOP or Gravity.END
                AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                else -> Gravity.CENTER
            }
            handler.labelView.layoutParams = getLabelLayoutParams()
        }
    }

    fun getSize(): AdSize {
        return CAS.bannerSize
    }

    fun setSize(value: AdSize) {
        val manager = prepareManager()
        if (manager != null) {
            manager.bannerSize = value
        } else {
            Debug.logError("Set banner size skipped because Manager are not initialized yet")
        }
    }

    /**
     * Anchors the label next to the ad view by its generated id. Top positions align the label's
     * top with the ad and all others align its bottom. The two right positions put the label on
     * the start side, and all others on the end side. The margin on the far side is set to minus
     * the label width.
     */
    private fun getLabelLayoutParams(): LayoutParams {
        val layout = LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT)
        when (currPosition) {
            AdPosition.TopCenter, AdPosition.TopLeft -> {
                layout.addRule(END_OF, handler.adID)
                layout.addRule(ALIGN_TOP, handler.adID)
                layout.marginEnd = -labelWidth
            }
            AdPosition.TopRight -> {
                layout.addRule(START_OF, handler.adID)
                layout.addRule(ALIGN_TOP, handler.adID)
                layout.marginStart = -labelWidth
            }
            AdPosition.BottomRight -> {
                layout.addRule(START_OF, handler.adID)
                layout.addRule(ALIGN_BOTTOM, handler.adID)
                layout.marginStart = -labelWidth
            }
            else -> {
                layout.addRule(END_OF, handler.adID)
                layout.addRule(ALIGN_BOTTOM, handler.adID)
                layout.marginEnd = -labelWidth
            }
        }
        return layout
    }

    /**
     * Falls back to the global CAS.manager when no manager was supplied, and caches it in manager.
     * Returns null when neither exists, in which case callers log an error and skip the work.
     */
    private fun prepareManager(): MediationManager? {
        if (manager == null) {
            manager = CAS.manager
        }
        return manager;
    }

    /**
     * Acts as the manager's callback for the small banner. It owns the label view, the currently
     * attached ad view (visibleView) and any pending removal job. visible records whether the last
     * request was show or hide.
     */
    internal class Handler(private val view: CASBannerView, var listener: AdCallback?, context: Context) :
        AdCallback, OnClickListener {

        var visible = false
        val adID = View.generateViewId()
        val labelView: TextView = TextView(context)
        var removeJob: CallJob? = null
        private var visibleView: View? = null

        init {
            labelView.text = "AD"
            labelView.setTextColor(context.resources.getColor(android.R.color.black))
            // Auto-sizing is turned off where the API allows it, so that the fixed 6dp text size
            // set below applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                labelView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
            }
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6f)
            labelView.setBackgroundResource(R.drawable.ad_label_bg)
            labelView.setOnClickListener(this)
            // Outside native debug mode, the label stays hidden until an ad is shown.
            if (!CAS.settings.nativeDebug) {
                labelView.visibility = View.GONE
            }
        }

        override fun onClick(v: View?) {
            Debug.log("CASBanner label clicked")
        }

        // True when the ad view and all its parent views up to the root are visible
        val isShown: Boolean
            get() {
                // Walks up from the attached ad view. Any view that is not VISIBLE gives false,
                // and reaching a parent that is not a View (the window root) gives true. A chain
                // that ends in a null parent, meaning it is detached, also gives false.
                var view: View = visibleView ?: return false
                while (view.visibility == View.VISIBLE) {
                    val parent: ViewParent = view.parent ?: break
                    view = parent as? View ?: return true
                }
                return false
            }

        fun show() {
            visible = true
            Debug.log("CASBannerView.show")
            val mgr = view.prepareManager()
            // Passes this handler as the callback, so the manager's results arrive in onShown and
            // onClosed.
            if (mgr != null) mgr.show(AdType.Small, this)
            else Debug.logError("Show banner size skipped because Manager are not initialized yet")
        }

        fun hide() {
            visible = false
            Debug.log("CASBannerView.hide")
            try {
                val mgr = view.prepareManager() ?: return
                Debug.log("CASBannerView.hide validated")
                // Hides only when the manager accepts this handler as a valid small-banner
                // callback. Any exception is logged rather than thrown.
                if (mgr.isValidCallback(AdType.Small, this))
                    mgr.hideBanner()
            } catch (e: Throwable) {
                e.logException()
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onShown(agent: AdStatusHandler) {
            Debug.log("CASBannerView.Handler.OnShow")
            val view = agent.view
            // Re-parents only when the ad view is not already a child of this banner, or its
            // removal is still queued; otherwise the call is just forwarded.
            if (view is View && (this.view != view.parent || removeJob?.isActive == true)) {
                // A removal queued by onClosed is cancelled first, so it cannot detach the view
                // that is about to be re-added.
                removeJob?.cancel()
                removeJob = null

                visibleView?.let {
                    this.view.removeView(it)
                }
                // The ad view may still belong to another parent, which must release it before
                // addView; Android throws if a view with a parent is added again.
                view.parent?.let {
                    (it as ViewGroup).removeView(view)
                }
                // The label's END_OF, START_OF and ALIGN rules all point at this shared adID.
                view.id = adID
                this.view.addView(view, getParams())
                visibleView = view

                // Show ad info
                if (labelView.visibility != View.VISIBLE) {
                    labelView.visibility = View.VISIBLE
                }
                if (CAS.settings.nativeDebug) {
                    labelView.text = "AD\n" + agent.network.alphaCode
                } else {
                    labelView.text = "AD"
                }

                // If the ad or any ancestor is not visible, an AdAgent is told the show failed,
                // with a value of 2 * 60 * 1000 = 120000 ms, and the listener's onShown is
                // skipped. Other agent types still fall through to the listener.
                if (!isShown) {
                    Debug.logError("CASBannerView show failed. Ad blocked by OS ${agent.network}")
                    if (agent is AdAgent) {
                        agent.showFailed("Ad blocked by OS", 2 * 60 * 1000L)
                        return
                    }
                }
            }
            try {
                listener?.onShown(agent)
            } catch (e: Throwable) {
                e.logException()
            }
        }

        override fun onShowFailed(message: String) {
            Debug.log("CASBannerView.Handler.onShowFailed $message")
            try {
                listener?.onShowFailed(message)
            } catch (e: Throwable) {
                e.logException()
            }
            // Runs onClosed afterwards, so the label and any attached ad view are cleared just as
            // on a normal close.
            onClosed()
        }

        override fun onClicked() {
            try {
                listener?.onClicked()
            } catch (e: Throwable) {
                e.logException()
            }
        }

        override fun onComplete() {
            try {
                listener?.onComplete()
            } catch (e: Throwable) {
                e.logException()
            }
        }

        override fun onClosed() {
            Debug.log("CASBannerView.Handler.onClosed")
            // Hide ad info
            if (CAS.settings.nativeDebug) {
                if (labelView.visibility != View.VISIBLE) {
                    labelView.visibility = View.VISIBLE
                }
                labelView.text = "NO\nAD"
            } else {
                labelView.visibility = View.GONE
            }
            // Removal is queued on the main thread and its job is kept, so a following onShown can
            // cancel it. visibleView is cleared at once, which is why onShown also checks whether
            // that job is still active.
            visibleView?.let { view ->
                removeJob?.cancel()
                removeJob = CallHandler.main {
                    Debug.log("CASBannerView.Handler.onClosed main thread")
                    this.view.removeView(view)
                    this.removeJob = null
                }
            }
            visibleView = null
            try {
                listener?.onClosed()
            } catch (e: Throwable) {
                e.logException()
            }
        }

        /**
         * SmartBanner fills the parent. Other sizes are converted from dp to pixels by screen
         * density and truncated; for example, w=320 and h=50 at density 2.75 give 880 by 137.
         */
        fun getParams(): RelativeLayout.LayoutParams {
            val size = CAS.bannerSize
            val width: Int
            val height: Int
            if (size == AdSize.SmartBanner) {
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.MATCH_PARENT
            } else {
                val density = view.resources.displayMetrics.density
                Debug.log("BannerAdView.Handler.getParams density $density")
                width = (size.w * density).toInt()
                height = (size.h * density).toInt()
            }
            return LayoutParams(width, height)
        }

    }

}
