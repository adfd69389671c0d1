/*
 * Pairs an optional nbr with seat non-bids, as nonBidSummary takes them.
 */
package io.cloudx.sdk.internal.bid

internal data class NonBidInfo(val nbr: Int?, val seatNonBids: List<SeatNonBid>)
