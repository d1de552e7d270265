/*
 * Supplies the Android side of the platform layer: device and app details, store navigation,
 * fetching and parsing the settings JSON, and creating a mediation adapter for each network.
 * Members that need a context read it from CAS.weakActivity and give back null, false or nothing
 * when it is absent. Settings come either from a URL through downloadSettingsJson, whose text then
 * goes to createSettingsFromJson, or from a bundled raw resource.
 */
package com.cleversolutions.basement

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.mediation.AdColonyProvider
import com.cleversolutions.ads.android.mediation.AdmobProvider
import com.cleversolutions.ads.android.mediation.AppLovinProvider
import com.cleversolutions.ads.android.mediation.ChartboostProvider
import com.cleversolutions.ads.android.mediation.FacebookProvider
import com.cleversolutions.ads.android.mediation.InMobiProvider
import com.cleversolutions.ads.android.mediation.IronSourceProvider
import com.cleversolutions.ads.android.mediation.KidozProvider
import com.cleversolutions.ads.android.mediation.StartAppProvider
import com.cleversolutions.ads.android.mediation.SuperAwesomeProvider
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.ads.android.mediation.UnityAdsProvider
import com.cleversolutions.ads.android.mediation.VungleProvider
import com.cleversolutions.ads.android.mediation.YandexProvider
import com.cleversolutions.ads.core.AdsSettingsData
import com.cleversolutions.ads.mediation.AdProvider
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class AndroidPlatform : PlatformHandler {

    override val platform: RuntimePlatform
        get() = RuntimePlatform.Android

    override val pauseListeners: Event<ApplicationPauseListener>
        get() {
            return CAS.pauseListeners
        }

    // INTERNET

    override val internetReachability: Boolean
        get() {
            return CAS.weakActivity?.internetReachability ?: false
        }

    // ENVIRONMENT

    override val osVersion: Float
        get() {
            // Reports the API level, not the release number; for example, API 30 gives 30.0.
            return Build.VERSION.SDK_INT.toFloat()
        }

    override val osVersionString: String
        get() {
            // Locale.US keeps the decimal separator a dot, so the result is "30.0" even on a
            // device set to a comma locale.
            return "%.1f".format(Locale.US, Build.VERSION.SDK_INT.toFloat())
        }

    override val alias: String?
        get() {
            return CAS.weakActivity?.context?.packageName
        }

    override val systemLanguage: String?
        get() {
            // Returns the name of the device language written in English; for example, "German"
            // for a German default locale.
            return Locale.getDefault().getDisplayLanguage(Locale("en"))
        }

    override fun openMarket(
        alias: String,
        utm_source: String?,
        utm_medium: String?,
        utm_campaign: String?
    ) {
        val context = CAS.weakActivity?.context ?: return
        var id = alias
        // The referrer is added only when a source is given, and medium and campaign are ignored
        // without one. For alias a.b, source s and medium m, the id becomes
        // a.b&referrer=utm_source%3Ds%26utm_medium%3Dm, with the inner separators already encoded.
        if (!utm_source.isNullOrEmpty()) {
            val builder = StringBuilder(alias)
            builder.append("&referrer=utm_source%3D").append(utm_source)
            if (!utm_medium.isNullOrEmpty()) {
                builder.append("%26utm_medium%3D").append(utm_medium)
            }
            if (!utm_campaign.isNullOrEmpty()) {
                builder.append("%26utm_campaign%3D").append(utm_campaign)
            }
            id = builder.toString()
        }
        try {
            try {
                var intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$id")
                )
                // NEW_TASK lets the start work from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            } catch (anfe: ActivityNotFoundException) {
                // When no app handles market links, the same id opens the web store page. A
                // failure here falls to the outer catch and is only logged.
                var intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$id")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        } catch (err: Throwable) {
            err.logException()
        }
    }

    // NETWORKING

    override fun downloadSettingsJson(url: String, complete: (String?) -> Unit) {
        // Runs synchronously on the caller's thread. A malformed URL throws out of this method
        // before complete is called.
        val conn = URL(url).openConnection()
        var json = try {
            val inputStream = conn.getInputStream()
            val result = String(inputStream.use { it.readBytes() }, Charsets.UTF_8)
            result.trim()
        } catch (err: IOException) {
            // The response code is read only for the log message.
            // Without a connection it throws again, and there is no code to log.
            if (conn is HttpURLConnection) {
                val respCode = runCatching { conn.responseCode }.getOrNull()
                // A 200 code is not logged separately, but the exception below is logged in every
                // failure case.
                if (respCode != null && respCode != HttpURLConnection.HTTP_OK) {
                    Debug.logError("load failed with error: $respCode")
                }
            }
            err.logException("load failed")
            null
        }
        // complete receives the trimmed body, or null after an I/O error.
        complete(json)
    }

    override fun createSettingsFromJson(json: String): AdsSettingsData? {
        // Malformed JSON throws to the caller; getSettingsInResources catches it.
        return Gson().fromJson(json, AdsSettingsData::class.java)
    }

    override fun getSettingsInResources(): AdsSettingsData? {
        try {
            val context = CAS.weakActivity?.context ?: return null
            val resources = context.resources ?: return null

            // The resource is looked up by name in the app's own package. If it is absent, the id
            // is 0, openRawResource throws, and the catch below leads to null.
            val stream =
                resources.openRawResource(resources.getIdentifier("cas_settings", "raw", alias))

            val result = String(stream.use { it.readBytes() }, Charsets.UTF_8)
            if (result.isEmpty()) {
                Debug.logError("Raw settings in resources is empty!")
                return null
            }
            return createSettingsFromJson(result)
        } catch (err: Throwable) {
            err.logException(message = "Raw settings in resources")
        }
        return null
    }

    /**
     * Networks without a case here get null, so no adapter is created for them.
     */
    override fun createAdProvider(net: AdNetwork): AdProvider? {
        return when (net) {
            AdNetwork.AdMob -> AdmobProvider()
            AdNetwork.Kidoz -> KidozProvider()
            AdNetwork.Vungle -> VungleProvider()
            AdNetwork.AdColony -> AdColonyProvider()
            AdNetwork.SuperAwesome -> SuperAwesomeProvider()
            AdNetwork.Chartboost -> ChartboostProvider()
            AdNetwork.StartApp -> StartAppProvider()
            AdNetwork.IronSource -> IronSourceProvider()
            AdNetwork.AppLovin -> AppLovinProvider()
            AdNetwork.PSVTarget -> TargetAdProvider()
            AdNetwork.Unity -> UnityAdsProvider()
            AdNetwork.InMobi -> InMobiProvider()
            AdNetwork.Facebook -> FacebookProvider()
            AdNetwork.Yandex -> YandexProvider()
            else -> null
        }
    }

    override fun analyticsLog(eventName: String, map: Map<String, Any>) {
        AnalyticsManager.log(eventName, map)
    }

}
