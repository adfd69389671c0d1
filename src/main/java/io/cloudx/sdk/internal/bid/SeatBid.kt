/*
 * Wraps a list of Bid entries for a seat.
 */
package io.cloudx.sdk.internal.bid

internal data class SeatBid(val bids: List<Bid>)
