package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * Adapter layer. Contains the information needed to proceed with an adapter operation.
 *
 * @param adUnitId ad unit id.
 * @param bid [Bid] object.
 * @param revenue bid revenue.
 * @param auctionId id of the auction the bid won.
 * @param auctionPayload auction payload.
 * @param arbiterAuctionPayload optional arbiter auction payload.
 */
internal data class AdapterParams(
    val adUnitId: String,
    val bid: Bid,
    val revenue: Double,
    val auctionId: String,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
)
