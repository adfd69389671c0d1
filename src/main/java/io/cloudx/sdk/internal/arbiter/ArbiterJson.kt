/*
 * Converts arbiter data to and from org.json. Incoming responses are parsed into ArbiterResponse,
 * and the platform name is mapped to a known CloudXArbiterPlatform or wrapped in an ad-hoc one.
 * Outgoing bids are serialized to JSON objects whose fields depend on the bid subtype, then
 * collected into a JSONArray for the request body.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.toStringMap(): Map<String, String> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, getString(key))
    }
}

/**
 * Matching ignores case, so "levelplay" yields LEVELPLAY. An unrecognized name such as "foo"
 * yields a new anonymous platform whose name keeps the original casing.
 */
private fun arbiterPlatformFromName(platformName: String): CloudXArbiterPlatform {
    val normalized = platformName.uppercase()
    return when (normalized) {
        CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
        CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
        CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
        CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
        else -> object : CloudXArbiterPlatform() {
            override val name: String = platformName
        }
    }
}

/**
 * platform and bidId are required, so a missing one throws, is logged and ends as
 * NETWORK_INVALID_RESPONSE; extras are optional and default to an empty map.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> {
    return try {
        val obj = JSONObject(json)
        val platform = obj.getString("platform")
        val arbiterResponse = ArbiterResponse(
            platform = arbiterPlatformFromName(platform),
            bidId = obj.getString("bidId"),
            extras = obj.optJSONObject("extras")?.toStringMap().orEmpty()
        )
        arbiterResponse.toSuccess()
    } catch (e: Exception) {
        CXLogger.e("ArbiterJson", "Failed to parse arbiter response JSON", e)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * bidId, platform and any non-empty extras are always written; the when adds subtype-specific
 * fields and writes nothing more for other implementations.
 */
internal fun CloudXArbiterBid.toJson(): JSONObject {
    return JSONObject().apply {
        put("bidId", id)
        put("platform", platform.name)
        if (extras.isNotEmpty()) {
            put("extras", JSONObject(extras))
        }

        when (this@toJson) {
            is CXArbiterBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                networkPlacement?.let { put("networkPlacement", it) }
                put("revenue", revenue)
                // Empty payload strings and null or blank arbiter payloads are left out rather
                // than sent as empty fields.
                auctionPayload.takeIf { it.isNotEmpty() }?.let { put("auctionPayload", it) }
                bidPayload.takeIf { it.isNotEmpty() }?.let { put("bidPayload", it) }
                arbiterAuctionPayload.takeIf { !it.isNullOrBlank() }?.let { put("arbiterAuctionPayload", it) }
                arbiterBidPayload.takeIf { !it.isNullOrBlank() }?.let { put("arbiterBidPayload", it) }
            }

            is LevelPlayBid -> {
                put("networkName", networkName)
                put("revenue", revenue)
                put("precision", precision)
            }

            is PubMaticBid -> {
                put("price", price)
                dealId?.let { put("dealId", it) }
            }
        }
    }
}

/**
 * Bids keep their iteration order in the array.
 */
internal fun Iterable<CloudXArbiterBid>.toJsonArray(): JSONArray {
    return JSONArray().apply {
        this@toJsonArray.forEach { bid ->
            put(bid.toJson())
        }
    }
}
