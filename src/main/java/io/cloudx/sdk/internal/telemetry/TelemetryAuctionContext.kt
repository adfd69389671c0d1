package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Identifies the auction an event or metric belongs to. Null fields are left out of the JSON.
 */
data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val adType: String,
    val adUnitName: String? = null,
    val placement: String? = null,
    val placementId: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().also { json ->
        json.put("auctionId", auctionId)
        json.put("adUnitId", adUnitId)
        json.put("adType", adType)
        adUnitName?.let { json.put("adUnitName", it) }
        placement?.let { json.put("placement", it) }
        placementId?.let { json.put("placementId", it) }
    }
}
