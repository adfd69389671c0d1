package io.cloudx.sdk.internal.renderer.omid

import org.json.JSONArray
import org.json.JSONObject

/** Identifies the creative of an OMID session; it travels as the session's custom reference data. */
internal data class OmidCreativeInfo(
    val bidId: String,
    val adomain: List<String>?,
) {
    fun toCustomReferenceData(): String = JSONObject()
        .put("bidId", bidId)
        .put("adomain", JSONArray(adomain.orEmpty()))
        .toString()
}
