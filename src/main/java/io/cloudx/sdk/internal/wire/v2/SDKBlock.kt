/*
 * Turns one snapshot of SDK, app, device and privacy values into the nested JSON object that
 * requests and telemetry envelopes embed. SDK identity fields sit at the top level, with platform
 * fixed to android. The other values are grouped into app, device and privacy objects.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

/**
 * The "sdk" block every request and telemetry post carries: the SDK itself, the host app, the
 * device with its advertising id, and the privacy signals read from the IAB keys. Null fields are
 * left out of the JSON; device keys follow OpenRTB names.
 */
internal data class SDKBlock(
    val sdkVersion: String,
    val appKey: String?,
    val pluginVersion: String?,
    val appBundle: String,
    val appVersion: String,
    val make: String,
    val model: String,
    val hwVersion: String,
    val os: String,
    val osVersion: String,
    val deviceType: Int,
    val language: String,
    val carrier: String,
    val mccmnc: String,
    val connectionType: Int,
    val userAgent: String,
    val webViewVersion: String?,
    val widthPx: Int,
    val heightPx: Int,
    val ppi: Int,
    val pxRatio: Float,
    val ifa: String,
    val lmt: Boolean,
    val gdprApplies: Boolean?,
    val gdprConsent: String?,
    val usPrivacy: String?,
    val gpp: String?,
    val gppSid: List<Int>?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sdkVersion", sdkVersion)
        put("platform", "android")
        appKey?.let { put("appKey", it) }
        pluginVersion?.let { put("pluginVersion", it) }
        // App bundle and version are nested under "app", not placed at the top level.
        put("app", JSONObject().apply {
            put("bundle", appBundle)
            put("version", appVersion)
        })
        put("device", JSONObject().apply {
            put("make", make)
            put("model", model)
            put("hwv", hwVersion)
            put("os", os)
            put("osv", osVersion)
            put("devicetype", deviceType)
            put("language", language)
            put("carrier", carrier)
            // An empty mccmnc is dropped, while the other device strings are written even when
            // empty.
            if (mccmnc.isNotEmpty()) put("mccmnc", mccmnc)
            put("connectiontype", connectionType)
            put("ua", userAgent)
            webViewVersion?.let { put("webViewVersion", it) }
            put("w", widthPx)
            put("h", heightPx)
            put("ppi", ppi)
            // Converted to Double so the double overload of put is used; a float such as 2.625f is
            // written as 2.625.
            put("pxratio", pxRatio.toDouble())
            put("ifa", ifa)
            put("lmt", lmt)
        })
        // The privacy object is always present, as {} when no consent signal is known; lmt is
        // written under device, not here.
        put("privacy", JSONObject().apply {
            gdprApplies?.let { put("gdprApplies", it) }
            gdprConsent?.let { put("gdprConsent", it) }
            usPrivacy?.let { put("usPrivacy", it) }
            gpp?.let { put("gpp", it) }
            gppSid?.let { put("gppSid", JSONArray(it)) }
        })
    }
}
