package io.cloudx.sdk.internal.bid

/** Bids a seat did not make, each with its OpenRTB-style status code. */
internal data class SeatNonBid(val seat: String?, val nonBids: List<NonBid>)

internal data class NonBid(val impId: String?, val statusCode: Int)
