package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the engine's arbiter bids: a JSON array (or `{"bids": [...]}`) of objects with a
 * `platform` and that platform's fields, as the public builders take them:
 * - `LEVELPLAY`: `networkName`, `revenue`, `precision`, `extras`?
 * - `PUBMATIC`: `price`, `dealId`?, `extras`?
 * - `CLOUDX`: `adUnitId`, `networkName`, `networkPlacement`?, `revenue`, `auctionPayload`?,
 *   `bidPayload`?, `arbiterAuctionPayload`?, `arbiterBidPayload`? (the CloudXAd's adValues)
 *
 * An entry that lacks a field or names another platform is dropped; unreadable JSON gives an
 * empty list.
 */
internal object ArbiterBidJsonParser {

    private val logger = CXLogger.forComponent("ArbiterBidJsonParser")

    fun parse(bidsJson: String): List<CloudXArbiterBid> {
        val array = try {
            val text = bidsJson.trim()
            if (text.startsWith("{")) JSONObject(text).getJSONArray("bids") else JSONArray(text)
        } catch (e: Exception) {
            logger.w("Invalid arbiter bids JSON", e)
            return emptyList()
        }
        return (0 until array.length()).mapNotNull { index ->
            try {
                array.getJSONObject(index).toBid()
            } catch (e: Exception) {
                logger.w("Dropping arbiter bid #$index: ${e.message}")
                null
            }
        }
    }

    private fun JSONObject.toBid(): CloudXArbiterBid? = when (getString("platform").uppercase()) {
        CloudXArbiterPlatform.LEVELPLAY.name ->
            CloudXArbiterBid.levelPlay(getString("networkName"), getDouble("revenue"), getString("precision"), extras())

        CloudXArbiterPlatform.PUBMATIC.name ->
            CloudXArbiterBid.pubmatic(getDouble("price"), optString("dealId").takeIf { it.isNotEmpty() }, extras())

        CloudXArbiterPlatform.CLOUDX.name -> CXArbiterBid(
            adUnitId = getString("adUnitId"),
            networkName = getString("networkName"),
            networkPlacement = optString("networkPlacement").takeIf { it.isNotEmpty() },
            revenue = getDouble("revenue"),
            auctionPayload = optString("auctionPayload"),
            bidPayload = optString("bidPayload"),
            arbiterAuctionPayload = optString("arbiterAuctionPayload").takeIf { it.isNotEmpty() },
            arbiterBidPayload = optString("arbiterBidPayload").takeIf { it.isNotEmpty() },
        )

        else -> null.also { logger.w("Dropping arbiter bid of unknown platform ${optString("platform")}") }
    }

    private fun JSONObject.extras(): Map<String, String> {
        val extras = optJSONObject("extras") ?: return emptyMap()
        return extras.keys().asSequence().associateWith { extras.getString(it) }
    }
}
