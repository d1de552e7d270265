/*
 * Reads mediation settings from the JSON string in MediationInfo.settings. Whenever isDemo is
 * true, it returns the caller's demo value without reading anything.
 */
@file:JvmName("MediationExtensionsKt")

package com.cleversolutions.ads.android

import com.cleversolutions.ads.MediationInfo
import com.google.gson.Gson
import org.json.JSONObject

fun MediationInfo.getString(key: String, demo: String): String {
    if (isDemo) return demo
    return JSONObject(settings).getString(key) ?: ""
}

fun MediationInfo.getInt(key: String, demo: Int): Int {
    if (isDemo) return demo
    return JSONObject(settings).getInt(key)
}

fun MediationInfo.getLong(key: String, demo: Long): Long {
    if (isDemo) return demo
    return JSONObject(settings).getLong(key)
}

fun <T> MediationInfo.parse(classOfT: Class<T>, demo: T): T {
    if (isDemo) return demo
    // Gson fills a new classOfT instance from the settings JSON, matching fields by name.
    return Gson().fromJson(settings, classOfT)
}
