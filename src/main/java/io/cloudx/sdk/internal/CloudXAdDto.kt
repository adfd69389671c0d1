package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd

/**
 * A fixed copy of an ad's public values, handed to app listeners so later changes of the live
 * wrapper do not show through.
 */
internal data class CloudXAdDto(
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val adFormat: CloudXAdFormat,
    override val revenue: Double,
    override val adValues: Map<String, String>,
    private val native: CloudXNativeAd?,
) : CloudXAd {
    override fun getNativeAd(): CloudXNativeAd? = native
}

internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adUnitId, placement, networkName, networkPlacement, adFormat, revenue, adValues.toMap(), getNativeAd(),
)

/**
 * The ad reported with a display failure when no ad was loaded: no network and no revenue.
 */
internal fun UnloadedErrorCloudXAd(adFormat: CloudXAdFormat, adUnitId: String, placement: String?): CloudXAd =
    CloudXAdDto(adUnitId, placement, "", null, adFormat, 0.0, emptyMap(), null)

/**
 * The ad values that [io.cloudx.sdk.CloudXArbiterBid.cloudX] reads back; null payloads are left out.
 */
internal fun cloudXAdValues(
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String?,
    arbiterBidPayload: String?,
): Map<String, String> = buildMap {
    put("auction_payload", auctionPayload)
    put("bid_payload", bidPayload)
    arbiterAuctionPayload?.let { put("arbiter_auction_payload", it) }
    arbiterBidPayload?.let { put("arbiter_bid_payload", it) }
}
