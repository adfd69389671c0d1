package io.cloudx.sdk.internal.bid

// No-fill reason names for logging, from the response `nbr` and each seat's non-bid status codes.

private fun nbrReasonName(nbr: Int): String = when (nbr) {
    0 -> "UnknownError"
    1 -> "TechnicalError"
    2 -> "InvalidRequest"
    3 -> "KnownWebSpider"
    4 -> "SuspectedNonHumanTraffic"
    5 -> "ProxyIP"
    6 -> "UnsupportedDevice"
    7 -> "BlockedPublisher"
    8 -> "UnmatchedUser"
    9 -> "DailyReaderCapMet"
    10 -> "DailyDomainCapMet"
    else -> "Unknown"
}

/**
 * Unlisted codes, e.g. 102, read as Unknown, but the number is still printed beside the name.
 */
private fun nonBidReasonName(statusCode: Int): String = when (statusCode) {
    0 -> "NoBid"
    100 -> "Error"
    101 -> "Timeout"
    103 -> "BidderUnreachable"
    300 -> "Rejected"
    301 -> "BelowFloor"
    303 -> "CategoryMappingInvalid"
    304 -> "BelowDealFloor"
    351 -> "CreativeSizeNotAllowed"
    352 -> "CreativeNotSecure"
    else -> "Unknown"
}

/**
 * A compact, human-readable summary of why a bid response had no usable ad, built from the response's
 * top-level `nbr` and each seat's non-bid statuses. Returns null if the response carries no such
 * information.
 */
internal fun nonBidSummary(response: BidResponse): String? = nonBidSummary(response.nbr, response.seatNonBids)

/**
 * Builds the no-fill reason summary from a bare `nbr` and a list of seat non-bids (each with a `seat`
 * id and non-bid entries carrying an impression id and a status code). Returns null if there is
 * nothing to report.
 */
internal fun nonBidSummary(nbr: Int?, seatNonBids: List<SeatNonBid>): String? =
    buildList {
        // The NBR part always comes first. Parts are joined with ". ", and an empty result becomes
        // null.
        nbr?.let { add("NBR: $it (${nbrReasonName(it)})") }
        if (seatNonBids.isNotEmpty()) {
            val details = seatNonBids.flatMap { sb ->
                sb.nonBids.map { nb ->
                    // A missing seat or impression id shows as a placeholder.
                    "${sb.seat ?: "unknown"}=${nonBidReasonName(nb.statusCode)} (${nb.statusCode}) for ${nb.impId ?: "unknown"}"
                }
            }
            // Seats with empty nonBids add nothing, so only such seats produce no seat part. E.g.
            // nbr=2 plus seat "a" status 301 for imp "1" gives "NBR: 2 (InvalidRequest). Seat
            // non-bids: a=BelowFloor (301) for 1".
            if (details.isNotEmpty()) add("Seat non-bids: ${details.joinToString(", ")}")
        }
    }.joinToString(". ").ifEmpty { null }
