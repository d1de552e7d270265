/*
 * Tests the PSVTarget house-ads provider end to end. Each kit's icon, promo, video or page is
 * served from files under house/ on TestServer, and its settings are built with Gson. Banners,
 * image and video interstitials, rewarded video, playables, kits that are skipped, the once-a-day
 * rule and the on-disk cache are driven through CAS, with ad activities started by hand from the
 * intents the SDK issued. Unit checks then cover TargetAdKit parsing, AdApp.validContent and
 * ContentManager rotation. Before each test, every MediationManager still registered is paused, so
 * only the current test's manager loads.
 */
package com.cleversolutions.ads.targetad

import android.animation.AnimationHandler
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.Heard
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TestServer
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.await
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.initializeCas
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.ads.newActivity
import com.cleversolutions.ads.settingsJson
import com.cleversolutions.ads.settle
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.ads.targetad.web.TargetWebView
import com.cleversolutions.basement.WeakActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HouseAdsTest {

    /**
     * The bitmap is width by 4 pixels and encoded as PNG. Its width is the only thing that tells
     * the icon (4) from the promo (6) once decoded.
     */
    private fun png(width: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** An icon 4 pixels wide and a promo 6 */
    private val icon = png(4)
    private val promo = png(6)

    /** Serves [bytes] (by default the promo; null: a 404) at house/[name] and gives its URL. */
    private fun serve(name: String, bytes: ByteArray? = promo): String {
        // Missing parent directories are created first, so the first file served under house/ can
        // be written.
        val file = File(TestServer.root, "house/$name").apply { parentFile!!.mkdirs() }
        if (bytes == null) file.delete() else file.writeBytes(bytes)
        return TestServer.start().url() + "/house/$name"
    }

    /** A PSVTarget provider whose kit promotes [alias] with a served icon and [content]. */
    private fun house(alias: String, vararg content: Pair<String, String>, label: String = "") = Gson().toJson(
        mapOf("net" to "PSVTarget", "label" to label, "settings" to Gson().toJson(
            mapOf("alias" to alias, "title" to "Test app", "icon" to serve("icon.png", icon)) + content
        ))
    )

    /**
     * types is a flag mask such as AdType.Small.toFlag(), so only those ad types are initialized
     * for the bundle.
     */
    private fun start(bundle: String, types: Int, vararg providers: String, app: Activity = newActivity()): MediationManager {
        TestServer.settings(bundle, settingsJson(*providers))
        return initializeCas(app, bundle, flags = types)
    }

    /**
     * The apps of earlier tests end, as their processes would. A manager left running resumes with
     * every later activity and loads for the next app; a house ad disposed there clears
     * InterstitialBaseActivity.content, the handler of the ad that app shows, which then can't close.
     */
    @Before
    fun endEarlierApps() = generateSequence(CAS.pauseListeners.root) { it.next }.map { it.value }
        .filterIsInstance<MediationManager>().toList().forEach { it.setManualPauseControl(true); it.onPause() }

    /**
     * The label passed here includes its leading underscore; a kit labelled "missing" is found as
     * "PSVTarget_missing".
     */
    private fun MediationManager.agent(type: AdType, label: String = "") =
        getMediationStatus(type).firstOrNull { it.identifier == "PSVTarget$label" }

    /**
     * Ready means the agent is Idle with an ad cached. It is false while the agent does not exist
     * yet.
     */
    private fun MediationManager.agentReady(type: AdType) =
        agent(type)?.let { it.status == AdStatus.Idle && it.isAdCached() } == true

    /**
     * Cached files are named after the alias with a suffix, as the tests read ".icon", ".texture"
     * and ".mp4".
     */
    private fun cached(name: String) = File(CAS.weakActivity!!.context.cacheDir, "targetadcache/$name")

    /**
     * Each call takes the next queued intent, so a later call does not see the same intent again.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Shows [type] as the app does and starts the activity that the SDK asked Android for. */
    private fun show(type: AdType, heard: Heard): Activity {
        CAS.show(type, heard)
        var intent: Intent? = null
        await("the ad activity started") { intent = nextStarted(); intent != null }
        @Suppress("UNCHECKED_CAST")
        val ad = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent)
        return ad.setup().get().also { await("$type shown") { "shown" in heard.events } }
    }

    private fun closeAfterCountdown(ad: Activity, heard: Heard) {
        // The countdown may take long for videos, hence the 60 s limit. "X" on the close button
        // marks its end.
        await("the countdown", 60_000) { ad.requireViewById<TextView>(R.id.CloseBtn).text.toString() == "X" }
        // A video's close ends the video first and counts one second more
        await("closed") { ad.requireViewById<View>(R.id.CloseBtnClick).performClick(); "closed" in heard.events }
    }

    /**
     * The store link carries a URL-encoded referrer whose medium names the format, for example
     * "psv__B_+0" for a banner and "psv__R_+0" for a rewarded ad, and whose campaign is this app's
     * package.
     */
    private fun storeUri(alias: String, medium: String) = "market://details?id=$alias&referrer=utm_source%3DPSVTargetAd" +
            "%26utm_medium%3D$medium%26utm_campaign%3D${RuntimeEnvironment.getApplication().packageName}"

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /**
     * Gives null when the image holds no BitmapDrawable, so width checks then fail instead of
     * throwing a cast error.
     */
    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    @Test
    fun bannerShowsTheCachedAppAndItsClickOpensTheStore() {
        val app = newActivity()
        val manager = start("house.banner", AdType.Small.toFlag(),
            house("com.house.banner", "promo" to serve("promo.png")), app = app)
        val banner = CASBannerView(app, manager)
        val heard = Heard()
        banner.setListener(heard)
        app.setContentView(banner)
        await("the house banner shown") { "shown" in heard.events }
        assertEquals(AdNetwork.PSVTarget, heard.shown!!.network)
        // The icon and the promo are cached byte for byte as "<alias>.icon" and "<alias>.texture".
        assertTrue(icon.contentEquals(cached("com.house.banner.icon").readBytes()))
        assertTrue(promo.contentEquals(cached("com.house.banner.texture").readBytes()))

        val view = banner.children().filterIsInstance<TargetView>().single()
        assertEquals("Test app", view.requireViewById<TextView>(R.id.AppNameView).text.toString())
        assertEquals(4, view.requireViewById<ImageView>(R.id.AppIconView).bitmap()!!.width)
        val background = view.requireViewById<ImageView>(R.id.BackgroundView)
        assertEquals(View.VISIBLE, background.visibility)
        assertEquals(6, background.bitmap()!!.width)

        // A click on the TargetView's first child opens the store with the banner medium.
        view.getChildAt(0).performClick()
        assertEquals(storeUri("com.house.banner", "psv__B_+0"), nextStarted()!!.data.toString())

        // Shown in a hidden layout that then shows too, the banner hears twice that it is visible:
        // its background pans once, and stops when the layout hides again
        val outer = FrameLayout(app).apply { visibility = View.GONE }
        val inner = FrameLayout(app).apply { visibility = View.GONE }
        app.addContentView(outer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        outer.addView(inner)
        banner.removeView(view)
        inner.addView(view)
        inner.visibility = View.VISIBLE
        outer.visibility = View.VISIBLE
        // Both layouts becoming visible start a single animation, not two, and hiding the outer
        // layout stops it.
        assertEquals(1, AnimationHandler.getAnimationCount())
        outer.visibility = View.GONE
        assertEquals(0, AnimationHandler.getAnimationCount())
    }

    @Test
    fun imageInterstitialClosesAfterTheCountdown() {
        val manager = start("house.image", AdType.Interstitial.toFlag(),
            house("com.house.image", "promo" to serve("promo.png"), "video" to serve("video.mp4", ByteArray(64))))
        await("the house interstitial loaded") { manager.agentReady(AdType.Interstitial) }
        // A kit with no video can't load an interstitial (its video falls back to the CDN): the
        // promo image shows when the cached video is gone at show time
        assertTrue(cached("com.house.image.mp4").delete())
        val heard = Heard()
        val ad = show(AdType.Interstitial, heard)
        assertTrue(ad is InterstitialAdActivity)
        val root = ad.requireViewById<ViewGroup>(R.id.RootLayout)
        // No VideoView is added, and the 6-pixel promo is shown instead, with the progress bar
        // hidden.
        assertTrue(root.children().none { it is VideoView })
        assertTrue(root.children().filterIsInstance<ImageView>().any { it.bitmap()?.width == 6 })
        assertEquals(View.GONE, ad.requireViewById<View>(R.id.ProgressBar).visibility)

        // Neither the close tap nor Back does anything before the countdown ends, so only "shown"
        // has been heard.
        ad.requireViewById<View>(R.id.CloseBtnClick).performClick()
        ad.onBackPressed()
        settle()
        assertEquals(listOf("shown"), heard.events)
        val close = ad.requireViewById<TextView>(R.id.CloseBtn)
        val seen = linkedSetOf<String>()
        // The set records each distinct label in the order it appears. The last four must count
        // down 3, 2, 1 and end at X.
        await("the countdown") { seen += close.text.toString(); seen.last() == "X" }
        assertEquals(listOf("3", "2", "1", "X"), seen.toList().takeLast(4))
        closeAfterCountdown(ad, heard)
        assertEquals(listOf("shown", "closed"), heard.events)
        assertTrue(ad.isFinishing)
    }

    @Test
    fun videoPlaysAndRewardedReportsCompletionAndClicks() {
        val manager = start("house.video", AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag(),
            house("com.house.video", "promo" to serve("promo.png"), "video" to serve("video.mp4", ByteArray(64))))
        await("both loaded") { manager.agentReady(AdType.Interstitial) && manager.agentReady(AdType.Rewarded) }
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            val heard = Heard()
            val ad = show(type, heard)
            val video = ad.requireViewById<ViewGroup>(R.id.RootLayout).children().filterIsInstance<VideoView>().single()
            // The video plays from the cached file rather than the server URL and has been
            // started.
            assertEquals(Uri.fromFile(cached("com.house.video.mp4")).toString(), shadowOf(video).videoURIString)
            assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
            if (type == AdType.Rewarded) {
                // On the rewarded ad, the install button reports a click and opens the store with
                // the rewarded medium.
                ad.requireViewById<View>(R.id.InstallBtn).performClick()
                await("clicked") { "clicked" in heard.events }
                assertEquals(storeUri("com.house.video", "psv__R_+0"), nextStarted()!!.data.toString())
            }
            // Robolectric's VideoView never finishes on its own, so the end of the video is
            // triggered through its completion listener.
            shadowOf(video).onCompletionListener.onCompletion(null)
            closeAfterCountdown(ad, heard)
            // Only the rewarded ad reports "clicked" and "complete", and in that order, before it
            // is closed.
            val expected = if (type == AdType.Rewarded) listOf("shown", "clicked", "complete", "closed")
            else listOf("shown", "closed")
            assertEquals(expected, heard.events)
        }
    }

    @Test
    fun playableShowsItsPageAndRewardsOnClose() {
        val page = serve("playable.html", "<html><body>Play</body></html>".toByteArray())
        val manager = start("house.playable", AdType.Rewarded.toFlag(), house("com.house.play", "playable" to page))
        // Its cache is read once the SDK's thread has made it, when the request is loading
        await("the request loading") { (manager.agent(AdType.Rewarded) as? AdAgent)?.isLoading == true }
        var web: TargetWebView? = null
        await("the page loading") {
            // The TargetWebView is taken from the content data for the kit's alias once that
            // content exists.
            web = TargetAdManager.contentData?.selectApp(TargetAdKit("com.house.play"))?.find(8)?.getContent() as? TargetWebView
            web != null
        }
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // Its scripts may not reach local files through file URLs
        assertFalse(web!!.settings.allowFileAccessFromFileURLs || web!!.settings.allowUniversalAccessFromFileURLs)
        // Robolectric's WebView loads nothing: it finishes the page as Android's would, here with an
        // image of the page whose host is not found
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://images.example/image.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val noHost = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web).webViewClient.apply {
            onPageStarted(web, page, null)
            onReceivedError(web, image, noHost)
            onPageFinished(web, page)
        }
        // The agent becomes ready only after the page finished, despite the subresource error.
        await("the playable loaded") { manager.agentReady(AdType.Rewarded) }

        val heard = Heard()
        val ad = show(AdType.Rewarded, heard)
        assertTrue(ad is PlayableAdActivity)
        // The very WebView that was loaded in the background is placed in the activity, so the
        // page is not loaded again.
        assertSame(web, ad.requireViewById<ViewGroup>(R.id.RootLayout).getChildAt(0))
        closeAfterCountdown(ad, heard)
        assertEquals(listOf("shown", "complete", "closed"), heard.events)
    }

    @Test
    fun kitsThatCannotServeAreSkippedAndTheWaterfallGoesOn() {
        val app = newActivity()
        // Marking this package as installed makes its kit unable to serve.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.house.installed" })
        // There are three house kits that can't serve: one whose icon is a 404, one for an
        // installed app and one with an empty alias. AdMob comes after them.
        val manager = start("house.skipped", AdType.Small.toFlag(),
            house("com.house.missing", "icon" to serve("missing.png", null), label = "missing"),
            house("com.house.installed", label = "installed"),
            house("", label = "noalias"),
            """{"net":"AdMob","settings":"DEMO"}""", app = app)
        val banner = CASBannerView(app, manager)
        val heard = Heard()
        banner.setListener(heard)
        app.setContentView(banner)
        await("the next network's banner shown") { "shown" in heard.events }
        assertEquals(AdNetwork.AdMob, heard.shown!!.network)
        // The missing icon's answer may come after the next network's banner is up
        await("the missing icon refused") { manager.agent(AdType.Small, "_missing")?.error == "No Fill Icon Invalid" }
        assertEquals("No Fill Already installed", manager.agent(AdType.Small, "_installed")!!.error)
        assertEquals("Empty settings", manager.agent(AdType.Small, "_noalias")!!.error)
        // The installed app is refused before its icon is ever downloaded.
        assertFalse(cached("com.house.installed.icon").exists())
    }

    @Test
    fun anAppShownTodayWaitsForTheNextDayAndTheCacheSurvivesRestarts() {
        val kit = house("com.house.daily", "icon" to serve("daily.png", icon), "promo" to serve("daily-promo.png"),
            "video" to serve("daily.mp4", ByteArray(64)))
        var manager = start("house.daily", AdType.Interstitial.toFlag(), kit)
        await("loaded") { manager.agentReady(AdType.Interstitial) }
        val heard = Heard()
        closeAfterCountdown(show(AdType.Interstitial, heard), heard)
        // Once the app has been shown, the same day's load is refused with "Already been shown".
        await("refused after its show") { manager.agent(AdType.Interstitial)?.error == "No Fill Already been shown" }

        // The server forgets the content: a restart serves what the cache keeps
        listOf("daily.png", "daily-promo.png", "daily.mp4").forEach { serve(it, null) }
        // The earlier manager is paused so that it does not load alongside the restarted one.
        endEarlierApps()
        manager = start("house.daily", AdType.Interstitial.toFlag(), kit)
        await("refused after a restart") { manager.agent(AdType.Interstitial)?.error == "No Fill Already been shown" }

        // The day passes: the stored day is yesterday's
        val yesterday = TargetAdManager.contentData!!.run { createDate -= 86_400_000; saveOnDisk(); createDate }
        val data = File(CAS.weakActivity!!.context.cacheDir, "PSVTargetAdCacheData")
        // The file is awaited until it begins with the moved date, so the restart reads the saved
        // day.
        await("stored") { data.readText().startsWith("{\"createDate\":$yesterday,") }
        endEarlierApps()
        manager = start("house.daily", AdType.Interstitial.toFlag(), kit)
        // The server now gives 404 for all three files, so a ready ad proves the kit was loaded
        // from the cache.
        await("loaded from the cache the next day") { manager.agentReady(AdType.Interstitial) }
    }

    @Test
    fun kitsAreReadFromTheSettings() {
        // Empty settings give the shared TargetAdKit.any. "DEMO" gives the demo alias, and
        // "Playable" marks a playable.
        assertSame(TargetAdKit.any, TargetAdKit.create(MediationInfoData("PSVTarget")))
        assertEquals("com.example.demoapp", TargetAdKit.create(MediationInfoData("PSVTarget", settings = "DEMO")).alias)
        assertTrue(TargetAdKit.create(MediationInfoData("PSVTarget", settings = "Playable")).isPlayable)
        // Keys prefixed with a format, such as inter_alias, banner_icon and reward_video, are read
        // into the plain fields alias, icon and video.
        val kit = TargetAdKit.create(MediationInfoData("PSVTarget", settings =
            """{"inter_alias":"com.a","suffix":"+1","banner_icon":"i","reward_video":"v","title":"T"}"""))
        assertEquals(listOf("com.a", "+1", "i", "v", "T"), listOf(kit.alias, kit.suffix, kit.icon, kit.video, kit.title))
    }

    @Test
    fun validContentChecksTheTypesOfTheMask() {
        CAS.weakActivity = WeakActivity(newActivity())
        val app = AdApp(TargetAdKit("com.rules.app").apply { icon = "i" })
        // A new app with an icon has no problems for mask 7, so validContent returns null.
        assertNull(app.validContent(7))
        app.select(4).code = CacheObject.INVALID
        // A failed video leaves the promo of an interstitial (7) and leaves nothing of a rewarded
        // ad (icon and video, 5); a banner (icon and promo, 3) never looks at it
        assertNull(app.validContent(7))
        assertEquals("Video Invalid", app.validContent(5))
        assertNull(app.validContent(3))
        // One object marked INSTALLED makes the whole app report installedMessage.
        app.select(2).code = CacheObject.INSTALLED
        assertEquals(AdApp.installedMessage, app.validContent(7))
        app.kit!!.icon = null
        // With the kit's icon removed, mask 2 reports "Icon Invalid".
        assertEquals("Icon Invalid", app.validContent(2))
    }

    @Test
    fun theNextReadyAppRotatesAndSkipsAppsNotPrepared() {
        val content = ContentManager()
        listOf("a", "b", "c").forEach {
            // The hit counters start at 0 for each app, and the app at index 1 is then set to -1
            // for interstitials only.
            content.data += AdApp(TargetAdKit(it).apply { icon = "i" }).apply { hitsInter = 0; hitsBanner = 0 }
        }
        content.data[1].hitsInter = -1
        // The interstitial rotation skips "b", whose count is -1, and wraps around: a, c, a.
        assertEquals(listOf("a", "c", "a"), List(3) { content.getNextReadyApp(AdType.Interstitial, 7)!!.alias })
        // Banners use hitsBanner instead, so "b" is not skipped and the rotation gives a, b.
        assertEquals(listOf("a", "b"), List(2) { content.getNextReadyApp(AdType.Small, 3)!!.alias })
        content.data.forEach { it.hitsInter = -1 }
        // With every interstitial count at -1, no app is ready and the result is null.
        assertNull(content.getNextReadyApp(AdType.Interstitial, 7))
    }
}
