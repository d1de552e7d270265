package com.cleversolutions.ads.example

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.Screen
import java.util.concurrent.TimeUnit

/**
 * Starts the example app under Robolectric and plays its user: waits for each ad, presses its
 * button, clicks the ad, leaves the app and comes back, and closes the ad. The app prints what it
 * hears. See README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val app = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        waitFor(10_000) { CAS.manager?.networks != null }
        println("Waterfall: " + CAS.manager?.getMediationOrder(AdType.Interstitial)?.joinToString { it.identifier })
        play(app, AdType.Interstitial) { app.get().interstitialButton }
        play(app, AdType.Rewarded) { app.get().rewardedButton }
        val banner = CAS.manager?.getMediationStatus(AdType.Small)?.firstOrNull { it.view is View && (it.view as View).isShown }
        println("Banner: ${banner?.network ?: "none"} on screen")
    }

    private fun play(app: ActivityController<ExampleActivity>, type: AdType, button: () -> View) {
        waitFor(60_000) { CAS.manager?.isAdReady(type) == true }
        println("$type: ready")
        button().performClick()
        waitFor(5_000) { app.get().lastAd?.answered == true }
        // An ad activity of the SDK's own: start it as Android would, and close it
        shadowOf(app.get()).nextStartedActivity?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup()
            activity.get().onBackPressed()
            activity.pause().stop().destroy()
        }
        Screen.click()
        app.pause().stop().restart().resume()
        Screen.close()
        waitFor(5_000) { app.get().lastAd?.closed == true }
    }

    private fun waitFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
