/*
 * Sends analytics events to Firebase Analytics through reflection, so the library is optional at
 * build time. The class and its instance are looked up once, when the object first loads, and
 * every call is a no-op if either lookup failed.
 */
package com.cleversolutions.basement

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.android.CAS

@Suppress("PrivatePropertyName", "PropertyName")
object AnalyticsManager {

    @SuppressLint("StaticFieldLeak")
    private val firebase = try {
        Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
    } catch (e: Throwable) {
        null
    }
    /**
     * The instance uses the activity context present at first load; without one it stays null for
     * the life of the process and nothing is logged.
     */
    private val firebaseInstance = try {
        (CAS.weakActivity?.context?.let { context ->
            firebase?.getMethod(
                "getInstance", Context::class.java
            )?.invoke(null, context)
        })
    } catch (e: Throwable) {
        null
    }

    fun log(eventName: String, content: Bundle) {
        if (firebase == null || firebaseInstance == null) return
        try {
            // Any reflection failure, including a missing method, is swallowed, so the event is
            // simply lost.
            firebase.getMethod("logEvent", String::class.java, Bundle::class.java)
                .invoke(firebaseInstance, eventName, content)
        } catch (err: Throwable) {
        }
    }

    fun log(eventName: String, map: Map<String, Any>) {
        if (firebase == null || firebaseInstance == null) return
        val bundle = Bundle()
        for ((key, value) in map) {
            // Types other than String, Int, Long and Float are stored as text; for example, a
            // Double 1.5 becomes "1.5" and a Boolean becomes "true".
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        log(eventName, bundle)
    }

}
