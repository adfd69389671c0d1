/*
 * Holds a CloudX bid's ad unit, network, placement, revenue and payload strings, and exposes it as
 * a CloudXArbiterBid with the CLOUDX platform and no extras.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CLOUDX,
    extras = emptyMap()
)
