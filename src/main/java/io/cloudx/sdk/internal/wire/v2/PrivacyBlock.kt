/*
 * Builds the privacy part of the config request body from device identifiers and consent signals,
 * writing each signal under its own key.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Identifiers and privacy signals of the config request. Null fields are left out of the JSON.
 */
internal data class PrivacyBlock(
    val advertisingId: String?,
    val appSetId: String?,
    val androidId: String?,
    val installId: String?,
    val lmt: Boolean,
    val dnt: Boolean,
    val gdprApplies: Boolean?,
    val gdprConsent: String?,
    val usPrivacy: String?,
    val gpp: String?,
    val gppSid: List<Int>?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        advertisingId?.let { put("advertisingId", it) }
        appSetId?.let { put("appSetId", it) }
        androidId?.let { put("androidId", it) }
        installId?.let { put("installId", it) }
        // lmt and dnt are always written as JSON booleans, even when false.
        put("lmt", lmt)
        put("dnt", dnt)
        // gdprApplies is left out when unknown, so an unknown value and false differ in the JSON.
        gdprApplies?.let { put("gdprApplies", it) }
        gdprConsent?.let { put("gdprConsent", it) }
        usPrivacy?.let { put("usPrivacy", it) }
        gpp?.let { put("gpp", it) }
        // The section id list becomes a JSON array; [2, 6] is written as [2,6].
        gppSid?.let { put("gppSid", JSONArray(it)) }
    }
}
