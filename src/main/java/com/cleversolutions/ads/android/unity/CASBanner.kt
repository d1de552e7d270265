/*
 * Shows and hides one banner ad over the Unity activity. show and hide flip a flag at once on the
 * caller's thread, then post the view work to the main thread. That work rechecks the flag, so a
 * quick show then hide ends hidden. Size and position arrive as integers and are mapped to the
 * library's enums.
 */
package com.cleversolutions.ads.android.unity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug

class CASBanner(
    activity: Activity, manager: MediationManager
) {

    private var visible = false

    constructor(bridge: CASBridge) : this(CASBridge.unityActivity, bridge.manager)

    private val view: CASBannerView = CASBannerView(activity, manager).apply {
        setPosition(AdPosition.BottomCenter)
    }

    fun show() {
        if (visible) return
        Debug.log("CASBanner.show")
        visible = true
        CallHandler.main {
            if (visible) {
                Debug.log("CASBanner.show main thread")
                // The view is re-attached when it has no parent or its parent is not shown. It is
                // first removed from any old parent, since a view may have only one parent.
                val parent = view.parent as? ViewGroup
                if (parent == null || !parent.isShown) {
                    Debug.log("CASBanner.show main thread set parent")
                    parent?.removeView(view)
                    CASBridge.unityActivity.addContentView(
                        view, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
                view.bringToFront()
                view.visibility = View.VISIBLE
            }
        }
    }

    fun hide() {
        if (!visible) return
        Debug.log("CASBanner.hide")
        visible = false
        CallHandler.main {
            if (!visible) {
                Debug.log("CASBanner.hide main thread")
                view.visibility = View.GONE
            }
        }
    }

    fun setSize(w: Int, h: Int) {
        if (view.getSize().w != w || view.getSize().h != h) {
            // Only an exact AdSize match is applied. For example, 320x50 needs an entry with w 320
            // and h 50; otherwise an error is logged and the size stays.
            val size = AdSize.values().firstOrNull { it.w == w && it.h == h }
            if (size != null) {
                view.setSize(size)
            } else Debug.logError("Banner change size skipped. ($w:$h) not found.")
        }
    }

    val height: Int
        get() = view.getSize().h

    val width: Int
        get() = view.getSize().w

    fun setPosition(position: Int) {
        // position is an AdPosition ordinal, so a value outside its range throws.
        view.setPosition(AdPosition.values()[position])
    }

    val postion: Int
        get() = view.getPosition().ordinal

}
