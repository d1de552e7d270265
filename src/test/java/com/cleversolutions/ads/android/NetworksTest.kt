/*
 * Runs each network in the case table through CAS twice, once with the "DEMO" settings and once
 * with its own settings keys, in a waterfall that lists only that network. The interstitial and
 * rewarded ads are made ready, shown, clicked, taken through an activity restart and closed. The
 * banner is then either refused or shown inside a CASBannerView. ProviderRulesTest reuses
 * NetworksTest.start to check where app ids are read from, how banner sizes map and how a failed
 * load is retried. start clears the "CAS" preferences on every call, so each case begins as a new
 * install.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.Heard
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TestServer
import com.cleversolutions.ads.appController
import com.cleversolutions.ads.await
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.initializeCas
import com.cleversolutions.ads.settingsJson
import com.cleversolutions.ads.mediation.AdAgent
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import standin.Screen

/**
 * Each network's provider serves its ad types through its stand-in SDK, with the demo settings and
 * with its own settings keys, in a waterfall that lists only that network.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class NetworksTest(
    private val network: AdNetwork,
    private val settings: String,
    private val hasBanner: Boolean,
    private val clicks: Boolean
) {

    /**
     * Holds the case table and start(), which ProviderRulesTest calls as well.
     */
    companion object {
        /**
         * Each row gives the network, its own settings JSON, whether it serves a banner and
         * whether its shows report a click. For example, the Vungle and Chartboost rows expect the
         * banner to be refused, and the Unity and Kidoz rows skip the click assertion.
         */
        private val networks = listOf(
            arrayOf(AdNetwork.AdMob, """{"banner_AdUnit":"b","inter_AdUnit":"i","reward_AdUnit":"r"}""", true, true),
            arrayOf(AdNetwork.AppLovin, """{"SDK_KEY":"k","banner_zoneID":"b","inter_zoneID":"i","reward_zoneID":"r"}""", true, true),
            arrayOf(AdNetwork.IronSource, """{"appId":"k","inter_Id":"i","reward_Id":"r","banner_Placement":""}""", true, true),
            arrayOf(AdNetwork.Facebook, """{"banner_PlacementID":"b","inter_PlacementID":"i","reward_PlacementID":"r"}""", true, true),
            arrayOf(AdNetwork.Unity, """{"GameID":"g","banner_PlacementID":"b","inter_PlacementID":"i","reward_PlacementID":"r"}""", true, false),
            arrayOf(AdNetwork.Vungle, """{"ApplicationID":"a","inter_PlacementID":"i","reward_PlacementID":"r"}""", false, true),
            arrayOf(AdNetwork.AdColony, """{"appId":"a","banner_Id":"b","inter_Id":"i","reward_Id":"r"}""", true, true),
            arrayOf(AdNetwork.Chartboost, """{"AppID":"a","AppSignature":"s","InterLoc":"i","RewardedLoc":"r"}""", false, true),
            arrayOf(AdNetwork.InMobi, """{"AccountID":"a","banner_PlacementID":1,"inter_PlacementID":2,"reward_PlacementID":3}""", true, true),
            arrayOf(AdNetwork.Kidoz, """{"AppID":"a","Token":"t"}""", true, false),
            arrayOf(AdNetwork.StartApp, """{"aplicationID":"a"}""", true, true),
            arrayOf(AdNetwork.SuperAwesome, """{"banner_Id":1,"inter_Id":2,"isInterVideo":1,"reward_Id":3}""", true, true),
            arrayOf(AdNetwork.Yandex, """{"banner_id":"b","inter_id":"i","reward_id":"r"}""", true, true)
        )

        /**
         * The parameterized runner needs cases() as a static method. Each row turns into two
         * cases, one with "DEMO" and one with its keys, so 13 rows make 26 cases, named by network
         * and settings.
         */
        @JvmStatic
        @Parameters(name = "{0} {1}")
        fun cases(): List<Array<Any>> = networks.flatMap { (net, keys, banner, clicks) ->
            listOf(arrayOf(net, "DEMO", banner, clicks), arrayOf(net, keys, banner, clicks))
        }

        /** Starts CAS with settings that list only [net], its settings being [settings]. */
        fun start(
            net: AdNetwork,
            settings: String,
            extra: String = "",
            controller: ActivityController<Activity> = appController()
        ): MediationManager {
            // A new app: nothing cached
            RuntimeEnvironment.getApplication().getSharedPreferences("CAS", Context.MODE_PRIVATE).edit().clear().commit()
            // The bundle id is derived from the network and the hash of its settings, so each
            // settings string is served under its own bundle. For example, AdMob with "DEMO" gets
            // "net.AdMob.<hash of DEMO>". Calling start again with the same pair and a different
            // extra replaces what the server holds for that bundle.
            val bundle = "net.${net.name}.${settings.hashCode()}"
            // JSONObject.quote turns the settings into a JSON string value, so a keys object such
            // as the AdMob row's is nested as text and is not parsed into the root object.
            val json = settingsJson("""{"net":"${net.name}","settings":${JSONObject.quote(settings)}}""")
            // dropLast(1) removes the root object's closing brace, so extra, which starts with a
            // comma, adds root fields before the brace is put back. An empty extra leaves the JSON
            // as it was. This relies on settingsJson ending with "}".
            TestServer.settings(bundle, json.dropLast(1) + extra + "}")
            // CAS is started on the controller's activity, which is the same activity the test
            // later pauses and resumes.
            return initializeCas(controller.get(), bundle)
        }
    }

    /**
     * Runs after every case, whether it passed or failed, so nothing left on Screen carries into
     * the next case.
     */
    @After
    fun closeScreen() {
        Screen.close()
    }

    @Test
    fun servesItsAdTypesThroughCas() {
        // The controller is kept so the test can drive the lifecycle of the same activity that CAS
        // was started on.
        val controller = appController()
        val manager = start(network, settings, controller = controller)
        // single() fails unless the interstitial waterfall holds exactly one entry, and that entry
        // must be this network.
        assertEquals(network.name, manager.getMediationOrder(AdType.Interstitial).single().net)

        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            await("$network $type ready") { manager.isAdReady(type) }
            val heard = Heard()
            CAS.show(type, heard)
            // The wait ends at the first event of any kind; the first assertion after the close
            // checks that this event was "shown".
            await("$network $type shown") { heard.events.isNotEmpty() }
            // The user clicks the ad, which takes them out of the app, and comes back to close it
            Screen.click()
            // Pause, stop, restart and resume stand for the user leaving the app after the click
            // and coming back to it.
            controller.pause().stop().restart().resume()
            Screen.close()
            await("$network $type closed") { "closed" in heard.events }
            assertEquals("shown", heard.events.first())
            assertEquals(network, heard.shown!!.network)
            // Only rewarded ads must report "complete", and "clicked" is required only for
            // networks whose row sets clicks.
            if (type == AdType.Rewarded) assertTrue(heard.events.toString(), "complete" in heard.events)
            if (clicks) assertTrue(heard.events.toString(), "clicked" in heard.events)
            assertEquals(network, manager.getMediationStatus(type).single().network)
        }

        // This is a lambda so each call reads the status again, because the banner agent may
        // appear only after loading begins. It gives null while there is none.
        val status = { manager.getMediationStatus(AdType.Small).singleOrNull() }
        if (!hasBanner) {
            // A network without banners must end with its agent marked NotSupportedType, and the
            // banner part of the test is skipped.
            await("$network banner refused") { status()?.status == AdStatus.NotSupportedType }
            return
        }
        val activity = CAS.weakActivity!!.get()!!
        val banner = CASBannerView(activity, manager)
        val heard = Heard()
        banner.setListener(heard)
        // The banner is hidden while it loads and is made visible only once it is ready, so the
        // "shown" event awaited below comes after readiness.
        banner.visibility = View.GONE
        activity.setContentView(banner)
        await("$network banner ready") { manager.isAdReady(AdType.Small) }
        banner.visibility = View.VISIBLE
        await("$network banner shown") { "shown" in heard.events }
        assertEquals(network, status()!!.network)
        // indexOfChild returns -1 unless the network's ad view was added directly to the
        // CASBannerView.
        assertTrue(banner.indexOfChild(status()!!.view as View) >= 0)
    }
}

/**
 * The provider rules the networks rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ProviderRulesTest {

    @Test
    fun appIdsComeFromTheSettingsRootBeforeTheNetworkKeys() {
        // The text starts with a comma because start splices it into the settings root as extra
        // fields.
        val withRootIds = ""","applovin_app_id":"root-key","ironsource_app_id":"root-key""""
        // The AppLovin settings carry no SDK_KEY, so initialization can only succeed through
        // "applovin_app_id" at the root. Idle counts as initialized.
        val appLovin = NetworksTest.start(AdNetwork.AppLovin, """{"inter_zoneID":"i","reward_zoneID":"r","banner_zoneID":"b"}""", withRootIds)
        await("AppLovin initialized by the root id") { appLovin.networks!!["AppLovin"]!!.state == AdStatus.Idle }
        assertEquals("root-key", appLovin.findAppIDForNetwork(AdNetwork.AppLovin))
        // The IronSource settings likewise lack appId and have to be started through
        // "ironsource_app_id".
        val ironSource = NetworksTest.start(AdNetwork.IronSource, """{"inter_Id":"i","reward_Id":"r"}""", withRootIds)
        await("IronSource initialized by the root id") { ironSource.networks!!["IronSource"]!!.state == AdStatus.Idle }

        // An empty SDK_KEY with no root id makes AppLovin fail to initialize, and the failure is
        // recorded with its message.
        val noKey = NetworksTest.start(AdNetwork.AppLovin, """{"SDK_KEY":"","inter_zoneID":"i","reward_zoneID":"r","banner_zoneID":"b"}""")
        await("AppLovin refused without a key") { noKey.networks!!["AppLovin"]!!.state == AdStatus.InitFailed }
        assertEquals("SDK Key Not found", noKey.networks!!["AppLovin"]!!.errorMessage)
    }

    @Test
    fun bannerSizeMapsToTheNetworksSize() {
        val manager = NetworksTest.start(AdNetwork.AdMob, "DEMO")
        // The size is set before any banner loads, so the first banner is requested at 300x250,
        // and for AdMob that must become MEDIUM_RECTANGLE.
        manager.bannerSize = AdSize.Medium300x250
        await("a 300x250 banner") { manager.isAdReady(AdType.Small) }
        val view = manager.getMediationStatus(AdType.Small).single().view as AdView
        assertEquals(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, view.adSize)

        // A Yandex banner set up as the 728x90 leaderboard is not served as a 320x50 one
        val yandex = NetworksTest.start(AdNetwork.Yandex, """{"banner_id":"b","banner_w":728,"banner_h":90,"inter_id":"i","reward_id":"r"}""")
        val banner = { yandex.getMediationStatus(AdType.Small).singleOrNull() }
        // The wait ends on either outcome, an error of NotSupportedSize or a ready banner, so the
        // next line fails rather than times out if the leaderboard was served.
        await("the leaderboard requested") { banner()?.error == "NotSupportedSize" || yandex.isAdReady(AdType.Small) }
        assertFalse(yandex.isAdReady(AdType.Small))
    }

    @Test
    fun aFailedLoadIsReportedWithItsMessageAndRetried() {
        val failures = mutableListOf<String?>()
        // The empty banner_zoneID makes the banner load fail with "Invalid Zone", while the
        // interstitial and rewarded ids are valid.
        val manager = NetworksTest.start(AdNetwork.AppLovin, """{"SDK_KEY":"k","banner_zoneID":"","inter_zoneID":"i","reward_zoneID":"r"}""")
        // Only banner failures are recorded. The list is guarded by its own lock because the
        // callback and the test both touch it.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = Unit
            override fun onAdFailedToLoad(type: AdType, error: String?) {
                if (type == AdType.Small) synchronized(failures) { failures += error }
            }
        })
        await("the failure") { synchronized(failures) { failures.isNotEmpty() } }
        val agent = manager.getMediationStatus(AdType.Small).single() as AdAgent
        assertEquals(AdStatus.Error, agent.status)
        assertEquals("Invalid Zone", agent.error)
        // The network asked for a retry in 120 s
        val now = System.currentTimeMillis()
        // Probing checkState at 110 s and 125 s after now brackets the 120 s retry delay. Once the
        // delay has passed, the agent goes back to Idle.
        assertFalse(agent.checkState(now + 110_000))
        assertTrue(agent.checkState(now + 125_000))
        assertEquals(AdStatus.Idle, agent.status)
        // updateStack makes the manager load again, and the second attempt fails with the same
        // message, which brings the list to two entries.
        agent.manager!!.updateStack()
        await("the retry") { synchronized(failures) { failures.size == 2 } }
        assertEquals(listOf("Invalid Zone", "Invalid Zone"), synchronized(failures) { failures.toList() })
    }
}
