/*
 * Starts CAS with a fixed app id, then builds one vertical layout holding two buttons and a
 * banner, and every callback is printed to stdout. Each button press makes a new Printer, stores
 * it in lastAd and passes it to CAS.show. The answered and closed flags on that Printer let a
 * driver such as ExampleApp poll how far the last ad has got.
 */
package com.cleversolutions.ads.example

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The plainest host app: a banner and two buttons that show an interstitial and a rewarded ad.
 */
class ExampleActivity : Activity() {

    lateinit var interstitialButton: Button
    lateinit var rewardedButton: Button
    /** What the last pressed button's ad told the app. */
    var lastAd: Printer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CAS is started before the banner view exists or any show call is made.
        CAS.initialize(this, "com.example.casdemo")

        val banner = CASBannerView(this)
        // The banner starts gone and is made visible only at the end, once it sits in the layout.
        // In CasTest, a banner's ad view is added only when the banner turns visible.
        banner.visibility = View.GONE
        banner.setListener(Printer("Banner"))
        interstitialButton = Button(this).apply {
            text = "Interstitial"
            setOnClickListener { show(AdType.Interstitial) }
        }
        rewardedButton = Button(this).apply {
            text = "Rewarded"
            setOnClickListener { show(AdType.Rewarded) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(interstitialButton)
            addView(rewardedButton)
            addView(banner)
        })
        banner.visibility = View.VISIBLE
    }

    /**
     * Each press gets a fresh Printer stored in lastAd, so ExampleApp's waits read the flags of
     * the newest show and not those of an earlier one.
     */
    private fun show(type: AdType) {
        val printer = Printer(type.name)
        lastAd = printer
        CAS.show(type, printer)
    }

    /** Prints each callback the app hears. */
    class Printer(private val ad: String) : AdCallback {
        /**
         * Set by either onShown or onShowFailed, so it turns true once the show is answered either
         * way. Closed is set only by onClosed.
         */
        var answered = false
        var closed = false

        override fun onShown(agent: AdStatusHandler) {
            answered = true
            println("$ad: shown, filled by ${agent.network}")
        }

        override fun onShowFailed(message: String) {
            answered = true
            println("$ad: show failed, $message")
        }

        override fun onClicked() = println("$ad: clicked")

        override fun onComplete() = println("$ad: complete")

        override fun onClosed() {
            closed = true
            println("$ad: closed")
        }
    }
}
