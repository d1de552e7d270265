/*
 * Tracks one activity through a weak reference and turns its lifecycle into pause and resume
 * events for each listener in CAS.pauseListeners. Building it registers it with the activity's
 * application. After that, a stop of the tracked activity sends onPause, and any resumed activity
 * becomes the tracked one, sending onResume when it was paused or differs.
 */
package com.cleversolutions.basement

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

class WeakActivity(activity: Activity) : Application.ActivityLifecycleCallbacks {

    val context: Context = activity.applicationContext
    /**
     * A weak reference does not keep a finished activity alive, so get() returns null once it has
     * been collected.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(activity)
    private var paused = false

    fun get(): Activity? = activityRef.get()

    fun set(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * False when the service is absent, is not a ConnectivityManager, or has no active network.
     */
    val internetReachability: Boolean
        @SuppressLint("MissingPermission")
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            ?.let {
                (it as? ConnectivityManager)?.activeNetworkInfo
                    ?.isConnectedOrConnecting ?: false
            } ?: false

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStopped(activity: Activity) {
        if (activityRef.get() == activity) {
            paused = true
            Debug.log("Main activity are paused")
            var node = CAS.pauseListeners.root
            while (node != null) {
                val next = node.next
                // A throwing listener is logged and skipped, so the rest still receive the event.
                try {
                    node.value.onPause()
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // A stop then resume of the same activity notifies, a switch to a new activity without a
        // stop notifies, and a repeated resume does not.
        val changed = paused || activityRef.get() != activity
        activityRef = WeakReference(activity)
        if (changed) {
            paused = false
            Debug.log("Main activity are resumed")
            var node = CAS.pauseListeners.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onResume()
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
