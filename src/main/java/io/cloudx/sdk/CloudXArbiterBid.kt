/*
 * Builds arbiter bids through static factories on an abstract base that carries an id, a platform
 * and string extras. The CloudX factory copies a loaded ad's fields and payloads into a
 * CXArbiterBid, while the LevelPlay and PubMatic factories clean their extras before building
 * LevelPlayBid or PubMaticBid.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import java.util.UUID

abstract class CloudXArbiterBid(
    val id: String = UUID.randomUUID().toString(),
    val platform: CloudXArbiterPlatform,
    val extras: Map<String, String>,
) {

    companion object {

        @JvmStatic
        fun cloudX(ad: CloudXAd): CloudXArbiterBid {
            return CXArbiterBid(
                ad.adUnitId,
                ad.networkName,
                ad.networkPlacement,
                ad.revenue,
                ad.adValues["auction_payload"] ?: "",
                ad.adValues["bid_payload"] ?: "",
                ad.adValues["arbiter_auction_payload"],
                ad.adValues["arbiter_bid_payload"],
            )
        }

        @JvmStatic
        @JvmOverloads
        fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            return LevelPlayBid(networkName, revenue, precision, sanitizeExtras(extras))
        }

        @JvmStatic
        @JvmOverloads
        fun pubmatic(
            price: Double,
            dealId: String? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            // A null or blank deal id such as "  " becomes null.
            val sanitizedDealId = dealId?.takeIf { it.isNotBlank() }
            val sanitizedExtras = sanitizeExtras(extras)

            return PubMaticBid(price, sanitizedDealId, sanitizedExtras)
        }

        // Drops entries with a null key or value and entries whose key is blank.
        private fun sanitizeExtras(extras: Map<out String?, String?>): Map<String, String> {
            return extras.mapNotNull { (k, v) ->
                if (k != null && v != null) k.takeIf { it.isNotBlank() }?.let { it to v } else null
            }.toMap()
        }
    }
}
