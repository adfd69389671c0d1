package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * A bid in its auction's load order; [adapterFactory] builds the adapter wrapper for it only when
 * the bid is tried.
 */
internal class RankedBid<out T>(
    val bid: Bid,
    val adapterFactory: suspend () -> T,
)
