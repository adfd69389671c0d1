/*
 * Turns an auction response body into a BidResponse, or into a NETWORK_INVALID_RESPONSE failure.
 * The top-level function walks the seatbid and seatnonbid arrays through objects(), which treats a
 * missing array as empty. Each bid goes through toBid, which may drop it, and toPlayerConfig
 * builds the player settings. Required getters throw inside the outer try, so a single malformed
 * bid or non-bid fails the whole response rather than being skipped.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.IMPRESSIONS_PER_CPM
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses an auction response (OpenRTB shape):
 * ```
 * {"id": "<auctionId>",
 *  "seatbid": [{"seat": "...", "bid": [{"id", "adm", "price" (CPM, USD), "mtype" (1 banner, 2 video),
 *      "crid"?, "adomain"?: [...], "ext": {"network", "rank", "networkPlacement"?, "adapterExtras"?: {...},
 *      "bidPayload"?, "arbiterBidPayload"?, "player"?: {"skip_delay", "close_delay", "muted",
 *      "cta_text", "orientation", "dec"?: {"appIconUrl", "appName", "ctaText", "clickThrough"}}}}]}],
 *  "ext"?: {"auctionPayload", "arbiterAuctionPayload"},
 *  "nbr"?: n, "seatnonbid"?: [{"seat", "nonbid": [{"impid", "statuscode"}]}]}
 * ```
 * A CloudX bid must carry a markup type it can render (mtype 1 -> MRAID, 2 -> VAST); others are
 * dropped. A bad shape fails with NETWORK_INVALID_RESPONSE.
 */
internal fun jsonToBidResponse(json: String): CXResult<BidResponse> = try {
    val obj = JSONObject(json)
    // Without ext, auctionPayload becomes an empty string but arbiterAuctionPayload becomes null.
    // An empty arbiter payload is also turned into null.
    val ext = obj.optJSONObject("ext")
    BidResponse(
        auctionId = obj.getString("id"),
        seatBids = obj.optJSONArray("seatbid").objects().map { seat ->
            SeatBid(seat.optJSONArray("bid").objects().mapNotNull { it.toBid() })
        },
        auctionPayload = ext?.optString("auctionPayload").orEmpty(),
        arbiterAuctionPayload = ext?.optString("arbiterAuctionPayload")?.takeIf { it.isNotEmpty() },
        nbr = if (obj.has("nbr")) obj.getInt("nbr") else null,
        seatNonBids = obj.optJSONArray("seatnonbid").objects().map { seat ->
            SeatNonBid(
                seat = seat.optString("seat").takeIf { it.isNotEmpty() },
                nonBids = seat.optJSONArray("nonbid").objects().map {
                    // statuscode is required, so a non-bid without it fails the whole parse. An
                    // empty impid becomes null.
                    NonBid(it.optString("impid").takeIf { id -> id.isNotEmpty() }, it.getInt("statuscode"))
                },
            )
        },
    ).toSuccess()
} catch (e: Exception) {
    // Every exception lands here, not only JSONException. Examples are a body that is not JSON, a
    // missing "id", or a seatbid entry that is not an object.
    CXLogger.e("jsonToBidResponse", "Failed to parse bid response JSON", e)
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
}

/**
 * A null array gives an empty list. getJSONObject throws if an element is not an object, which
 * fails the whole parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

private fun JSONObject.toBid(): Bid? {
    // A bid without ext gets an empty object, so the getString("network") call below throws and
    // fails the whole response.
    val ext = optJSONObject("ext") ?: JSONObject()
    val networkName = ext.getString("network")
    val adNetwork = networkName.toAdNetwork()
    // mtype is optional; when it is missing, null is passed to OpenRtbMarkupType.from. Any result
    // other than Banner or Video leaves creativeType null.
    val creativeType = when (OpenRtbMarkupType.from(if (has("mtype")) getInt("mtype") else null)) {
        OpenRtbMarkupType.Banner -> CreativeType.MRAID
        OpenRtbMarkupType.Video -> CreativeType.VAST
        else -> null
    }
    // Only CloudX bids need a creative type. Bids for other networks are kept with a null
    // creativeType.
    if (adNetwork == AdNetwork.CloudX && creativeType == null) {
        CXLogger.w("jsonToBidResponse", "Dropping CloudX bid ${optString("id")}: no renderable mtype")
        return null
    }
    // price is a CPM, so revenue is price divided by IMPRESSIONS_PER_CPM; a price of 2.5 gives
    // 0.0025. A missing bidPayload stays an empty string, while a missing arbiterBidPayload
    // becomes null.
    return Bid(
        id = getString("id"),
        adm = getString("adm"),
        adNetwork = adNetwork,
        networkNameRaw = networkName,
        networkPlacement = ext.optString("networkPlacement").takeIf { it.isNotEmpty() },
        revenue = getDouble("price") / IMPRESSIONS_PER_CPM,
        rank = ext.getInt("rank"),
        adapterExtras = (ext.optJSONObject("adapterExtras") ?: JSONObject()).toBundle(),
        creativeType = creativeType,
        creativeId = optString("crid").takeIf { it.isNotEmpty() },
        playerConfig = ext.optJSONObject("player")?.toPlayerConfig(),
        adomain = optJSONArray("adomain")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } },
        bidPayload = ext.optString("bidPayload"),
        arbiterBidPayload = ext.optString("arbiterBidPayload").takeIf { it.isNotEmpty() },
    )
}

/**
 * Delays are read as seconds in doubles and default to zero; for example, close_delay 2.5 becomes
 * a Duration of 2.5 s. Empty strings become null.
 */
private fun JSONObject.toPlayerConfig() = PlayerConfig(
    closeDelay = optDouble("close_delay", 0.0).seconds,
    skipDelay = optDouble("skip_delay", 0.0).seconds,
    mutedByDefault = optBoolean("muted", false),
    ctaText = optString("cta_text").takeIf { it.isNotEmpty() },
    orientation = optString("orientation").takeIf { it.isNotEmpty() },
    decConfig = optJSONObject("dec")?.let {
        // A DoubleEndCardConfig is built whenever "dec" is present, even if all four of its fields
        // are empty.
        DoubleEndCardConfig(
            appIconUrl = it.optString("appIconUrl").takeIf(String::isNotEmpty),
            appName = it.optString("appName").takeIf(String::isNotEmpty),
            ctaText = it.optString("ctaText").takeIf(String::isNotEmpty),
            clickThrough = it.optString("clickThrough").takeIf(String::isNotEmpty),
        )
    },
)
