package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.AdServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper and lets the SDK's worker thread go on until [condition] holds.
 */
fun await(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** Lets queued work run for [ms] of looper time. */
fun settle(ms: Long = 500) {
    repeat((ms / 50).toInt()) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** Records what an app hears from the SDK, in order. */
class Heard : AdCallback {
    val events = mutableListOf<String>()
    var shown: AdStatusHandler? = null

    override fun onShown(agent: AdStatusHandler) {
        shown = agent
        events += "shown"
    }

    override fun onShowFailed(message: String) {
        events += "failed: $message"
    }

    override fun onClicked() {
        events += "clicked"
    }

    override fun onComplete() {
        events += "complete"
    }

    override fun onClosed() {
        events += "closed"
    }
}

/**
 * The settings server stand-in on [root] (the bundles' settings JSON under root/settings), made
 * the server the SDK asks; started once and kept for the test run.
 */
object TestServer {
    private var server: AdServer? = null
    val root: File = Files.createTempDirectory("cas-test-server").toFile().apply {
        File(this, "settings").mkdirs()
    }

    fun start(): AdServer = server ?: AdServer(0, root).also {
        server = it
        System.setProperty("cas.settings.server", it.url())
    }

    /** Keeps [json] as the settings of [bundle] on the server. */
    fun settings(bundle: String, json: String) {
        File(root, "settings/$bundle.json").writeText(json)
    }
}

/**
 * A started activity of a new app. CAS outlives the test's app, so it forgets the last one's
 * activity, as a new process would.
 */
fun appController(): ActivityController<Activity> {
    CAS.weakActivity = null
    return Robolectric.buildActivity(Activity::class.java).setup()
}

fun newActivity(): Activity = appController().get()

/**
 * Starts CAS as an app does, with the settings server stand-in answering and a fresh copy of the
 * settings, and waits until the waterfall is built (every test's settings order interstitials).
 */
fun initializeCas(
    activity: Activity = newActivity(),
    appID: String? = "test.bundle",
    settings: AdsSettings = AdsSettings(),
    flags: Int = 15
): MediationManager {
    TestServer.start()
    val manager = CAS.initialize(activity, appID, settings, flags)
    await("the waterfall") { manager.getMediationOrder(AdType.Interstitial).isNotEmpty() }
    return manager
}

/** Mediation settings that list [providers] in every order. */
fun settingsJson(vararg providers: String): String {
    val order = providers.indices.joinToString(",")
    return """{"Banner":[$order],"Interstitial":[$order],"Rewarded":[$order],"providers":[${
        providers.joinToString(",")
    }]}"""
}
