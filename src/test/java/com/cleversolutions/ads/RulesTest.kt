/*
 * Each test builds only the piece it checks, most of them on a manager from initializeCas, and
 * pins exact values. A change to any of these rules therefore shows here as a changed number,
 * order or flag.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.core.LoadingManagerMode
import com.cleversolutions.ads.core.internal.InterstitialManager
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.AndroidPlatform
import com.cleversolutions.basement.Event
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the jobs rest on: waterfall order, request intervals, blacklist_os, Event and the ad
 * type flags.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun waterfallFollowsTheOrderAndSkipsUnknownIndexes() {
        val manager = initializeCas()
        val providers = arrayOf<MediationInfoData?>(
            MediationInfoData("AdMob"), null, MediationInfoData("Unity"), MediationInfoData("Vungle")
        )
        // Order [3, 1, 0, 7] traced: index 3 is Vungle, index 1 is a null provider and is skipped,
        // index 0 is AdMob, and index 7 is past the array and is skipped. The result is Vungle
        // then AdMob.
        val order = InterstitialManager(intArrayOf(3, 1, 0, 7), providers, manager, null).orderList
        assertEquals(listOf("Vungle", "AdMob"), order.map { it.net })
        // A network's entry is one provider whatever its settings
        assertEquals(1, hashSetOf(MediationInfoData("AdMob", settings = "a"), MediationInfoData("AdMob", lvl = 1)).size)
    }

    @Test
    fun requestIntervalFollowsTheLoadingMode() {
        val settings = AdsSettings()
        val manager = initializeCas(settings = settings)
        val interstitial = InterstitialManager(manager)
        // requestInterval is read again after each change of loadingMode, so the list pairs each
        // mode, in declaration order, with its interval.
        val intervals = LoadingManagerMode.values().map {
            settings.loadingMode = it
            interstitial.requestInterval
        }
        // From 20 to 90 seconds, one value per mode.
        assertEquals(listOf(20000L, 30000L, 40000L, 60000L, 90000L), intervals)
    }

    @Test
    @Config(sdk = [35])
    fun blacklistedOsVersionsBlockTheNetwork() {
        // The test runs at API level 35, the version each rule below is compared with.
        val platform = AndroidPlatform()
        fun blocked(rule: String) = MediationInfoData("AdMob", blacklist_os = rule).isBlocked(platform)
        // An exact version, "<36" and ">34" each match 35. In "x, 35" the entry x does not stop
        // the 35 that follows from matching.
        assertTrue(blocked("35.0"))
        assertTrue(blocked("<36"))
        assertTrue(blocked(">34"))
        assertTrue(blocked("x, 35"))
        // None of the three entries matches 35, and an empty rule blocks nothing.
        assertFalse(blocked(">35, <35, 34"))
        assertFalse(blocked(""))
    }

    @Test
    fun eventKeepsEachListenerOnceNewestFirstAndSurvivesAThrowingOne() {
        // The second "a" is not added again, so two listeners remain, and the root holds the
        // newest one, "b".
        val event = Event<String>() + "a" + "b" + "a"
        assertEquals(2, event.count())
        assertEquals("b", event.root!!.value)
        val seen = mutableListOf<String>()
        // The throwing listener is "b", the first one visited. "a" is still reached after it, so
        // one failure does not stop the loop.
        event.forEach {
            if (it == "b") throw IllegalStateException("listener fails")
            seen += it
        }
        assertEquals(listOf("a"), seen)

        val merged = Event<String>() + "c" + "a"
        // Adding another event merges its listeners: c and a plus b and a gives three distinct
        // ones.
        merged + event
        assertEquals(3, merged.count())
        event - "b"
        assertFalse("b" in event)
        assertTrue(event.contains("a"))
    }

    @Test
    fun adTypeFlagsAreBitsThatDisableClears() {
        // One bit per ordinal, so Small, Interstitial, Rewarded and Native are 1, 2, 4 and 8, and
        // None is 0.
        assertArrayEquals(intArrayOf(1, 2, 4, 8, 0), AdType.values().map { it.toFlag() }.toIntArray())
        val manager = initializeCas(flags = 15)
        // 15 with the bits 2 and 8 cleared leaves 5, which is Small plus Rewarded.
        manager.disableAdTypes(AdType.Interstitial.toFlag() or AdType.Native.toFlag())
        await("the flags") { manager.enabledAdTypes == 5 }
        // Clearing a bit that is already clear leaves the flags at 5.
        manager.disableAdTypes(AdType.Interstitial.toFlag())
        await("the flags again") { manager.enabledAdTypes == 5 }
        // isEnabledAdTypes holds only when every asked bit is on. 1 or 4 is enabled, but 1 or 2 is
        // not, because 2 was cleared.
        assertTrue(manager.isEnabledAdTypes(AdType.Small.toFlag() or AdType.Rewarded.toFlag()))
        assertFalse(manager.isEnabledAdTypes(AdType.Small.toFlag() or AdType.Interstitial.toFlag()))
    }
}
