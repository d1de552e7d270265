/*
 * Checks how the remote mediation settings are fetched, cached, retried and merged with the
 * bundled ones. A test either stores the JSON the server should answer for an app id with
 * TestServer.settings, or writes a cached copy with cache. It then starts CAS with that id and
 * reads the interstitial waterfall back as network names. The cache lives in the CAS shared
 * preferences under two keys: the JSON, and the time it was saved in epoch milliseconds as a
 * string. Back-dating that time is how the tests set the cache's age. The last tests call
 * AdsSettingsData directly.
 */
package com.cleversolutions.ads

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.core.AdStatusListener
import com.cleversolutions.ads.core.AdsSettingsData
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.AndroidPlatform
import com.cleversolutions.basement.AndroidPrefs
import com.cleversolutions.basement.RuntimePlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteSettingsTest {

    /**
     * Both lists name each network in every order, by index. unityFirst gives the interstitial
     * waterfall Unity then AdMob, and vungleOnly gives just Vungle.
     */
    private val unityFirst = settingsJson("""{"net":"Unity","settings":"DEMO"}""", """{"net":"AdMob","settings":"DEMO"}""")
    private val vungleOnly = settingsJson("""{"net":"Vungle","settings":"DEMO"}""")

    private fun order(manager: MediationManager) =
        manager.getMediationOrder(AdType.Interstitial).map { it.net }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("CAS", Context.MODE_PRIVATE)

    /**
     * Writes the same two keys the SDK reads. An ageMs of 60_000 puts the saved time one minute
     * before now.
     */
    private fun cache(json: String, ageMs: Long) {
        prefs().edit().putString("CASdatalimitedprefs", json)
            .putString("adsremotelasttime", (System.currentTimeMillis() - ageMs).toString()).commit()
    }

    /**
     * With no cache, the first start downloads the settings, builds the waterfall from them and
     * saves both the JSON and its time.
     */
    @Test
    fun firstStartDownloadsStoresAndRunsTheRemoteWaterfall() {
        TestServer.settings("remote.first", unityFirst)
        val manager = initializeCas(appID = "remote.first")
        assertEquals(listOf("Unity", "AdMob"), order(manager))
        await("stored") { prefs().getString("CASdatalimitedprefs", "") == unityFirst }
        assertTrue(prefs().getString("adsremotelasttime", "")!!.isNotEmpty())
    }

    @Test
    fun aSecondStartWithinTheHourUsesTheCache() {
        TestServer.settings("remote.cached", unityFirst)
        // The server would answer Unity first, so a Vungle-only waterfall proves the
        // one-minute-old cache was used without a download.
        cache(vungleOnly, ageMs = 60_000)
        val manager = initializeCas(appID = "remote.cached")
        assertEquals(listOf("Vungle"), order(manager))
    }

    @Test
    fun aFailedAnswerFallsBackToTheCacheThenTheBundleAndRetries() {
        // The cache is two hours old and the server has no file for remote.unknown, so the old
        // cache is still the result.
        cache(vungleOnly, ageMs = 2 * 3600_000)
        assertEquals(listOf("Vungle"), order(initializeCas(appID = "remote.unknown")))

        prefs().edit().clear().commit()
        // An empty answer with no cache falls back to the bundled settings, whose interstitial
        // order starts with AdMob and ends with PSVTarget.
        TestServer.settings("remote.empty", "")
        val manager = initializeCas(appID = "remote.empty")
        assertEquals("AdMob", order(manager).first())
        assertEquals("PSVTarget", order(manager).last())

        // The retry five minutes later takes the settings that the server has by then
        TestServer.settings("remote.empty", unityFirst)
        settle()
        // Advancing the main looper by 300,000 ms, five minutes, lets the scheduled retry run and
        // pick up the file written just before.
        ShadowLooper.idleMainLooper(300_000, TimeUnit.MILLISECONDS)
        await("the retried settings") { order(manager) == listOf("Unity", "AdMob") }
        // Removed so the file does not answer for this id in later tests.
        File(TestServer.root, "settings/remote.empty.json").delete()

        // A server that can't be reached answers with no settings
        val closedPort = ServerSocket(0).use { it.localPort }
        var answer: String? = "none yet"
        AndroidPlatform().downloadSettingsJson("http://127.0.0.1:$closedPort/Scr/cas.php") { answer = it }
        // The answer starts non-null, so null here means the callback ran with null before
        // downloadSettingsJson returned.
        assertNull(answer)
    }

    @Test
    fun newSettingsKeepTheAdsAlreadyLoaded() {
        TestServer.settings("remote.update", unityFirst)
        val manager = initializeCas(appID = "remote.update")
        await("an interstitial loaded") { manager.isAdReady(AdType.Interstitial) }
        await("stored") { prefs().getString("CASdatalimitedprefs", "") == unityFirst }
        // Snapshot of the interstitial ads cached before the settings are applied again.
        val loaded = manager.getMediationStatus(AdType.Interstitial).filter { it.isAdCached() }
        val requested = mutableListOf<AdStatusHandler>()
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                // Records every status that turns to Loading, guarded because the test thread
                // reads the list too.
                if (status.status == AdStatus.Loading) synchronized(requested) { requested += status }
            }
        })
        // The settings were stored above, so reloading them from the cache succeeds.
        assertTrue(manager.loadFromCache())
        settle()
        // After the reload, each ad that was cached is still cached and still listed in the
        // waterfall, and none of them was requested again.
        assertTrue(loaded.all { it.isAdCached() && manager.getMediationStatus(AdType.Interstitial).contains(it) })
        assertTrue(synchronized(requested) { requested.none { it in loaded } })
    }

    @Test
    fun noAppIdAndNoPackageNameFails() {
        initializeCas()
        // Clearing the activity leaves no package name to stand in for the empty app id, so the
        // constructor has to throw.
        CAS.weakActivity = null
        try {
            MediationManager("", 15, null, AndroidPlatform(), AndroidPrefs(RuntimeEnvironment.getApplication()))
            fail("created without an id")
        } catch (e: Exception) {
            assertEquals("The AppID and Platform.alias cannot be simultaneously empty", e.message)
        }
    }

    @Test
    fun remoteUrlSendsTheLanguageAndNoCountry() {
        // The URL carries platform 0 for Android, the bundle, a hash and the language, on the
        // server set by TestServer.start.
        val url = AdsSettingsData.buildRemoteUrl(null, RuntimePlatform.Android, "com.app", "English")
        assertTrue(url.startsWith(TestServer.start().url() + "/Scr/cas.php?platform=0&bundle=com.app&hash="))
        assertTrue(url.endsWith("&lang=English"))
        assertFalse("country" in url)
        try {
            AdsSettingsData.buildRemoteUrl(null, RuntimePlatform.Android, "", "English")
            fail("built for an empty id")
        } catch (e: Exception) {
            assertEquals("AppID is empty", e.message)
        }
    }

    /**
     * Bundled holds AdMob with settings and the PSVTarget house ad. Remote orders banners as [1,
     * 0] and lacks AdMob settings and the AppLovin id.
     */
    @Test
    fun mergeFillsMissingSettingsAndIdsAndAddsTheEndlessHouseAd() {
        val bundled = AdsSettingsData(
            intArrayOf(0), intArrayOf(0), intArrayOf(),
            arrayOf(MediationInfoData("AdMob", settings = "{\"a\":1}"), MediationInfoData("PSVTarget")),
            admob_app_id = "bundled-admob", applovin_app_id = "bundled-applovin"
        )
        val remote = AdsSettingsData(
            intArrayOf(1, 0), intArrayOf(0), intArrayOf(),
            arrayOf(MediationInfoData("AdMob"), MediationInfoData("PSVTarget")),
            admob_app_id = "remote-admob"
        )
        // Overwriting without forcing the bundle fills only what remote lacks. Remote keeps its
        // own AdMob id and takes the bundled AdMob settings and AppLovin id.
        remote.overwrite(bundled, false)
        assertEquals("{\"a\":1}", remote.providers[0]!!.settings)
        assertEquals("remote-admob", remote.admob_app_id)
        assertEquals("bundled-applovin", remote.applovin_app_id)
        // It also adds a third provider labelled Endless and appends its index 2 to the banner
        // order, giving [1, 0, 2]. The empty rewarded order stays empty.
        assertEquals("Endless", remote.providers[2]!!.label)
        assertEquals(listOf(1, 0, 2), remote.Banner.toList())
        assertEquals(0, remote.Rewarded.size)

        // Called on settings that already have the Endless provider, it adds nothing, so the size
        // stays 3.
        remote.addTargetAdToEnd()
        assertEquals(3, remote.providers.size)

        val empty = AdsSettingsData()
        // With no providers and no forcing, the providers stay empty while the ids are still
        // copied. Forcing copies both bundled providers and appends another PSVTarget, for three.
        empty.overwrite(bundled, false)
        assertEquals(0, empty.providers.size)
        assertEquals("bundled-admob", empty.admob_app_id)
        empty.overwrite(bundled, true)
        assertEquals(listOf("AdMob", "PSVTarget", "PSVTarget"), empty.providers.map { it!!.net })

        // Without a PSVTarget provider there is no house ad to append, so the list keeps its one
        // entry and target_ad_root stays null.
        val noHouseAds = AdsSettingsData(intArrayOf(0), providers = arrayOf(MediationInfoData("AdMob")))
        noHouseAds.addTargetAdToEnd()
        assertEquals(1, noHouseAds.providers.size)
        assertNull(noHouseAds.target_ad_root)
    }
}
