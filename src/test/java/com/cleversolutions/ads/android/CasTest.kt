/*
 * Drives the public CAS API end to end under Robolectric: initialize, interstitial and rewarded
 * shows, the banner view, the enable flags with their events, and how settings and the activity
 * lifecycle reach the networks and managers. Most tests go through initializeCas, which waits
 * until the interstitial waterfall exists. The show test calls CAS.initialize itself so it can
 * show before that point. Ads are answered through Screen, whose click and close return whether an
 * ad was up. Heard records the callbacks in order so whole sequences can be compared.
 */
package com.cleversolutions.ads.android

import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.Heard
import com.cleversolutions.ads.appController
import com.cleversolutions.ads.TestServer
import com.cleversolutions.ads.await
import com.cleversolutions.ads.core.AdEnabledListener
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.core.AdStatusListener
import com.cleversolutions.ads.initializeCas
import com.cleversolutions.ads.newActivity
import com.cleversolutions.ads.settingsJson
import com.cleversolutions.ads.settle
import com.cleversolutions.basement.CallHandler
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class CasTest {

    @After
    fun closeScreen() {
        // Closes any ad a failed test left up, so it cannot answer in the next test.
        Screen.close()
    }

    @Test
    fun initializeBuildsTheWaterfallFromTheBundledSettings() {
        val activity = newActivity()
        // With a null app id, the id is taken from the activity's package name, as the first
        // assertion checks.
        val manager = initializeCas(activity, appID = null)

        assertEquals(activity.packageName, manager.settings.appID)
        assertEquals(AdNetwork.AdMob.name, manager.getMediationOrder(AdType.Interstitial).first().net)
        assertEquals(14, manager.networks!!.size)
        await("the ad types on") {
            manager.isEnabled(AdType.Small) && manager.isEnabled(AdType.Interstitial) &&
                    manager.isEnabled(AdType.Rewarded)
        }
        // AdMob counts as initialized once its state is Idle.
        await("AdMob initialized") { manager.networks!!["AdMob"]!!.state == AdStatus.Idle }
    }

    @Test
    fun interstitialAndRewardedShowAndReportEachStep() {
        val controller = appController()
        val early = Heard()
        TestServer.start()
        // Called directly, not through initializeCas, so the show below happens before the
        // waterfall is ready.
        val manager = CAS.initialize(controller.get(), "test.bundle", AdsSettings())
        CAS.show(AdType.Interstitial, early)
        await("the early show answered") { early.events.isNotEmpty() }
        // A show that comes too early is answered exactly once, with a failure.
        assertTrue(early.events.single().startsWith("failed"))

        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            await("$type ready") { manager.isAdReady(type) }
            val heard = Heard()
            CAS.show(type, heard)
            await("$type shown") { heard.events.isNotEmpty() }
            // A click on AdMob's rewarded ad is the user leaving the app while it is shown
            if (type == AdType.Rewarded) controller.pause().stop().restart().resume()
            else assertTrue(Screen.click())
            await("$type clicked") { "clicked" in heard.events }
            assertTrue(Screen.close())
            await("$type closed") { "closed" in heard.events }
            // Only the rewarded ad reports complete, between the click and the close.
            val expected = if (type == AdType.Rewarded) listOf("shown", "clicked", "complete", "closed")
            else listOf("shown", "clicked", "closed")
            assertEquals(expected, heard.events)
            assertEquals(AdNetwork.AdMob, heard.shown!!.network)
            // After a show, the last active mediation of the type is the network that filled it.
            assertEquals("AdMob", manager.getLastActiveMediation(type))
        }
    }

    @Test
    fun bannerViewShowsHidesAndTakesSizeAndPosition() {
        val activity = newActivity()
        val manager = initializeCas(activity)
        val banner = CASBannerView(activity, manager)
        // Hidden before it enters the layout, so no ad view is added until it is made visible.
        banner.visibility = View.GONE
        activity.setContentView(banner)
        await("banner ready") { manager.isAdReady(AdType.Small) }

        banner.visibility = View.VISIBLE
        // Two children means the label and the ad view, the view being sized to the banner size
        // times the screen density.
        await("the ad view in the banner") { banner.childCount == 2 }
        val label = banner.getChildAt(0) as TextView
        assertEquals("AD", label.text.toString())
        assertEquals(View.VISIBLE, label.visibility)
        val density = activity.resources.displayMetrics.density
        assertEquals((50 * density).toInt(), banner.getChildAt(1).layoutParams.height)

        banner.visibility = View.GONE
        // Hiding the banner removes the ad view and also hides the label.
        await("the ad view removed") { banner.childCount == 1 }
        assertEquals(View.GONE, label.visibility)

        // A new size needs a new ad, so the test waits for the size to apply and for a 300x250
        // banner to load before showing it again.
        banner.setSize(AdSize.Medium300x250)
        await("the new size") { banner.getSize() == AdSize.Medium300x250 }
        await("a 300x250 banner ready") { manager.isAdReady(AdType.Small) }
        banner.visibility = View.VISIBLE
        await("the 300x250 ad view") { banner.childCount == 2 }
        assertEquals((250 * density).toInt(), banner.getChildAt(1).layoutParams.height)

        banner.setPosition(AdPosition.TopLeft)
        settle(100)
        // TopLeft maps to the gravity TOP or START.
        assertEquals(Gravity.TOP or Gravity.START, banner.gravity)
        assertEquals(AdPosition.TopLeft, banner.getPosition())

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "Large320x100").build()
        // Creating a second view with the bannerSize attribute is expected to change the size the
        // first banner reports.
        CASBannerView(activity, attrs)
        await("the size from XML") { banner.getSize() == AdSize.Large320x100 }
    }

    @Test
    fun adTypesAndEventsAreReported() {
        val activity = newActivity()
        val enabled = mutableListOf<String>()
        val loaded = mutableListOf<AdType>()
        val statuses = mutableListOf<AdStatusHandler>()
        // The SDK's worker waits until the listeners are in, so the first enabled event is heard
        val listenersIn = CountDownLatch(1)
        CallHandler.self { listenersIn.await() }
        // Only the interstitial flag is passed, so Small stays disabled until it is enabled below.
        val manager = CAS.initialize(activity, "test.bundle", AdsSettings(), AdType.Interstitial.toFlag())
        manager.onAdEnabledEvent.add(object : AdEnabledListener {
            override fun onAdTypeEnabled(type: AdType, on: Boolean) {
                synchronized(enabled) { enabled += "$type $on" }
            }
        })
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                synchronized(loaded) { loaded += type }
            }

            override fun onAdFailedToLoad(type: AdType, error: String?) = Unit
        })
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                synchronized(statuses) { statuses += status }
            }
        })

        // Releasing the latch lets the worker go on with the listeners already registered.
        listenersIn.countDown()
        await("interstitial on") { synchronized(enabled) { "Interstitial true" in enabled } }
        assertFalse(manager.isEnabled(AdType.Small))
        await("interstitial loaded") { synchronized(loaded) { AdType.Interstitial in loaded } }
        assertTrue(synchronized(statuses) { statuses.any { it.adType == AdType.Interstitial } })

        manager.enableAdTypes(AdType.Small.toFlag() or AdType.Rewarded.toFlag())
        await("banner and rewarded on") {
            synchronized(enabled) { "Small true" in enabled && "Rewarded true" in enabled }
        }
        manager.disableAdTypes(AdType.Interstitial.toFlag())
        await("interstitial off") { synchronized(enabled) { "Interstitial false" in enabled } }
        // Small plus Rewarded is 1 or 4, so 5.
        assertEquals(AdType.Small.toFlag() or AdType.Rewarded.toFlag(), manager.enabledAdTypes)
        // Unlike the flag calls above, which are awaited, setEnabled shows in isEnabled at once.
        manager.setEnabled(AdType.Rewarded, false)
        assertFalse(manager.isEnabled(AdType.Rewarded))

        val status = manager.getMediationStatus(AdType.Interstitial)
        assertEquals(AdNetwork.AdMob, status.first().network)
        assertEquals(manager.getMediationOrder(AdType.Interstitial).first().identifier, status.first().identifier)
        // Nothing has been shown yet, so the last active mediation is empty.
        assertEquals("", manager.getLastActiveMediation(AdType.Interstitial))
    }

    @Test
    fun aTypeDisabledWhileAFullscreenAdIsUpLoadsNothingAfterIt() {
        val controller = appController()
        val manager = initializeCas(controller.get())
        await("both ready") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        val heard = Heard()
        CAS.show(AdType.Interstitial, heard)
        await("shown") { "shown" in heard.events }
        // Back in the app while the ad is up, the rewarded waterfall waits for it to close
        controller.pause().stop().restart().resume()
        settle(100)
        // The rewarded type is disabled while the interstitial is still up and after the app has
        // resumed.
        manager.setEnabled(AdType.Rewarded, false)
        assertTrue(Screen.close())
        await("closed") { "closed" in heard.events }
        settle(3000)
        // Three seconds after the close, the rewarded waterfall has no cached ad and nothing
        // loading. This includes the ad that was ready before it was disabled.
        assertTrue(manager.getMediationStatus(AdType.Rewarded).none { it.isAdCached() || it.status == AdStatus.Loading })
    }

    @Test
    fun settingsReachTheNetworksAndTheActivityPausesTheManagers() {
        TestServer.settings("settings.reach", settingsJson("""{"net":"AdMob","settings":"DEMO"}""", """{"net":"Unity","settings":"DEMO"}"""))
        val controller = appController()
        val settings = AdsSettings()
        // With this on, the networks wait for consent, so interstitial stays disabled after
        // initializing.
        settings.isWaitConsentToInitialize = true
        val manager = initializeCas(controller.get(), "settings.reach", settings)
        settle()
        assertFalse(manager.isEnabled(AdType.Interstitial))

        // Setting consent starts the networks, and Unity's metadata then holds gdpr.consent as
        // true.
        settings.consent = true
        await("the networks initialized after consent") {
            manager.networks!!.values.all { it.state == AdStatus.Idle }
        }
        assertEquals(true, MetaData.committed["gdpr.consent"])
        // Each setter below is checked right after it runs, so the change reaches the network SDKs
        // synchronously.
        settings.mutedAdSounds = true
        assertTrue(MobileAds.appMuted)
        settings.isTaggedForChildren = true
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
            MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        settings.contentRating = ContentRating.PG
        // The rating name is passed to AdMob unchanged.
        assertEquals("PG", MobileAds.getRequestConfiguration().maxAdContentRating)
        settings.nativeDebug = true
        assertTrue(UnityAds.debugMode)
        settings.nativeDebug = false
        settings.mutedAdSounds = false
        assertFalse(MobileAds.appMuted)

        // Stopping the activity pauses the manager, and restarting and resuming it clears the
        // pause.
        controller.pause().stop()
        assertTrue(manager.paused)
        controller.restart().resume()
        assertFalse(manager.paused)
    }
}
