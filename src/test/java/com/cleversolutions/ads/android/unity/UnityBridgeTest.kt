/*
 * Drives CASBridge and CASBanner with integer ordinals, as a Unity game does, on an activity set
 * as UnityPlayer.currentActivity. Before each test, the consent state in the process-wide
 * CAS.settings is reset by reflection, so every test starts with consent never asked. One test
 * checks that ad types stay off until consent is given, then shows the interstitial and the
 * rewarded ad (ordinals 1 and 2) served by AdMob. The other test shows a banner on the activity's
 * content view, then resizes, moves and hides it.
 */
package com.cleversolutions.ads.android.unity

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.Heard
import com.cleversolutions.ads.TestServer
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.await
import com.cleversolutions.ads.core.AdStatusListener
import com.cleversolutions.ads.newActivity
import com.cleversolutions.ads.settle
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Screen

/**
 * The bridge as a Unity game drives it: ad types are AdType ordinals, positions AdPosition ordinals.
 */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {

    @Before
    fun startTheGame() {
        // A fresh activity per test stands as the game's current activity.
        UnityPlayer.currentActivity = newActivity()
        TestServer.start()
        // CAS.settings lives as long as the process: a new game starts with consent never asked
        AdsSettings::class.java.getDeclaredField("consentState").apply { isAccessible = true }
            .setByte(CAS.settings, (-1).toByte())
    }

    @Test
    fun bridgeWaitsForConsentThenShowsAds() {
        // The 15 passed here is what getEnabledAdTypes reports once consent is given, and "2021.3"
        // becomes the plugin platform version.
        val bridge = CASBridge("test.bundle", 15, "2021.3")
        val statuses = mutableListOf<String>()
        bridge.addStatusChangedListener(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                synchronized(statuses) { statuses += status.identifier }
            }
        })
        assertEquals("Unity", CAS.settings.pluginPlatformName)
        assertEquals("2021.3", CAS.settings.pluginPlatformVersion)
        await("the networks") { bridge.manager.networks != null }
        settle()
        // Even after the networks are known and pending work has settled, the interstitial stays
        // off because consent is still unset.
        assertFalse(bridge.isEnabled(AdType.Interstitial.ordinal))

        // Giving consent is all it takes to turn the ad types on, with no further call to the
        // bridge.
        CAS.settings.consent = true
        await("the ad types on") { bridge.isEnabled(1) && bridge.isEnabled(2) }
        assertEquals(15, bridge.getEnabledAdTypes())
        assertEquals("AdMob", bridge.getMediationOrder(1).first().net)

        for (type in listOf(1, 2)) {
            await("ad $type ready") { bridge.isAdReady(type) }
            val heard = Heard()
            bridge.show(type, heard)
            await("ad $type shown") { "shown" in heard.events }
            Screen.close()
            await("ad $type closed") { "closed" in heard.events }
            // The interstitial reports shown and closed, and the rewarded ad also reports complete
            // between them.
            assertEquals(if (type == 2) listOf("shown", "complete", "closed") else listOf("shown", "closed"), heard.events)
            assertEquals("AdMob", bridge.getLastActiveMediation(type))
        }
        assertTrue(synchronized(statuses) { "AdMob" in statuses })
        assertTrue(bridge.getMediationStatus(1).isNotEmpty())
        // Ordinal 0 is switched off through the bridge, and isEnabled reports the change right
        // away.
        bridge.enableAd(0, false)
        assertFalse(bridge.isEnabled(0))
    }

    @Test
    fun bannerShowsOnTheGameHidesResizesAndMoves() {
        val bridge = CASBridge("test.bundle", 15, "2021.3")
        CAS.settings.consent = true
        val banner = CASBanner(bridge)
        banner.show()
        settle(100)
        val content = UnityPlayer.currentActivity.findViewById<ViewGroup>(android.R.id.content)!!
        // The banner view is read as the last child added to the activity's content view.
        val view = content.getChildAt(content.childCount - 1) as CASBannerView
        assertEquals(View.VISIBLE, view.visibility)

        // A 320x50 size applies at once, while 300x250 is awaited. A 1x1 request leaves the
        // 300x250 height in place even after pending work settles.
        banner.setSize(320, 50)
        assertEquals(50, banner.height)
        banner.setSize(300, 250)
        await("300x250") { banner.width == 300 && banner.height == 250 }
        banner.setSize(1, 1)
        settle(100)
        assertEquals(250, banner.height)

        // The banner starts at BottomCenter, and setPosition is read back through the property
        // postion as it is named.
        assertEquals(AdPosition.BottomCenter.ordinal, banner.postion)
        banner.setPosition(AdPosition.TopLeft.ordinal)
        assertEquals(AdPosition.TopLeft.ordinal, banner.postion)

        // Hiding sets the view to GONE once pending work has run.
        banner.hide()
        settle(100)
        assertEquals(View.GONE, view.visibility)
    }
}
