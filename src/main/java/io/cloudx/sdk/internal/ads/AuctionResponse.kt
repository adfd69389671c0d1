/*
 * Holds bids in ascending rank with their auction id and payload.
 */
package io.cloudx.sdk.internal.ads

internal data class AuctionResponse<T : CXAdapterWrapper>(
    val rankedBids: List<RankedBid<T>>,
    val auctionId: String,
    val auctionPayload: String = "",
)
