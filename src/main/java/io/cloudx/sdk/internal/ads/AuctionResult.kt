/*
 * Records one auction's outcome, ids, whether it filled, and its payload.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String = "",
)
