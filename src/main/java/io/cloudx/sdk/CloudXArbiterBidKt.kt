@file:JvmName("CloudXArbiterBidKt")

package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import kotlin.math.abs

/**
 * A CPM price is for a thousand impressions.
 */
internal const val IMPRESSIONS_PER_CPM = 1_000.0

/**
 * Returns the bid with the highest plaintext revenue per impression from the given list,
 * or `null` if the list is empty or no bid has a finite revenue.
 *
 * See [plaintextRevenuePerImpressionUSD] for how the revenue of each bid is determined.
 *
 * @param bids List of [CloudXArbiterBid] to compare
 * @return The bid with highest revenue per impression, or null if there is none
 */
internal fun highestPlaintextBid(bids: List<CloudXArbiterBid>): CloudXArbiterBid? {
    // Ties keep the earliest bid in the list, because maxByOrNull returns the first maximum. The
    // finiteness check also drops NaN, since every comparison with NaN is false.
    return bids.asSequence()
        .map { it to plaintextRevenuePerImpressionUSD(it) }
        .filter { (_, price) -> abs(price) <= Double.MAX_VALUE } // Filter out non-finite values
        .maxByOrNull { (_, price) -> price }
        ?.first // Extract bid from (bid, price) pair
}

/**
 * Extracts the revenue per impression from a bid based on its platform type.
 *
 * - [CXArbiterBid]: its `revenue` field.
 * - [LevelPlayBid]: its `revenue` field.
 * - [PubMaticBid]: derived from the bid price as `price / 1000.0` (CPM to per-impression).
 * - Any other [CloudXArbiterBid] implementation: returns [Double.NEGATIVE_INFINITY],
 *   meaning it will **not** be selected by [highestPlaintextBid].
 */
private fun plaintextRevenuePerImpressionUSD(bid: CloudXArbiterBid): Double {
    // For example, a PubMatic price of 2.5 gives 2.5 / 1000 = 0.0025 per impression.
    return when (bid) {
        is CXArbiterBid -> bid.revenue
        is LevelPlayBid -> bid.revenue
        is PubMaticBid -> bid.price / IMPRESSIONS_PER_CPM
        else -> Double.NEGATIVE_INFINITY
    }
}
