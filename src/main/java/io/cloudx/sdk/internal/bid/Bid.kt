package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/** How a CloudX bid's markup is rendered: MRAID HTML or VAST video. */
internal enum class CreativeType { MRAID, VAST }

/**
 * One bid of an auction response.
 *
 * @param adNetwork network whose adapter loads the bid; [networkNameRaw] is the name as sent.
 * @param revenue revenue of one impression in USD (the bid's CPM price / 1000).
 * @param rank load order in the auction, lowest first.
 * @param adapterExtras server extras handed to the network adapter.
 * @param creativeType set for CloudX bids, which the SDK renders itself.
 */
internal data class Bid(
    val id: String,
    val adm: String,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val networkPlacement: String?,
    val revenue: Double,
    val rank: Int,
    val adapterExtras: Bundle,
    val creativeType: CreativeType?,
    val creativeId: String?,
    val playerConfig: PlayerConfig?,
    val adomain: List<String>?,
    val bidPayload: String,
    val arbiterBidPayload: String?,
)
