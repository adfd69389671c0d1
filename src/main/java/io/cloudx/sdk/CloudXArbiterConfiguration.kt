/*
 * Holds the bids for arbitration. Builder copies the given bids when it is made and again in
 * build, so later changes to the caller's list do not reach a built configuration.
 */
package io.cloudx.sdk

class CloudXArbiterConfiguration private constructor(
    val bids: List<CloudXArbiterBid>
) {
    companion object {
        @JvmStatic
        fun builder(bids: List<CloudXArbiterBid>): Builder {
            return Builder(bids)
        }

        @JvmStatic
        fun builder(vararg bids: CloudXArbiterBid): Builder {
            return Builder(*bids)
        }
    }

    class Builder(bids: List<CloudXArbiterBid>) {
        private val bids: List<CloudXArbiterBid> = bids.toList()

        constructor(vararg bids: CloudXArbiterBid) : this(bids.toList())

        fun build(): CloudXArbiterConfiguration {
            return CloudXArbiterConfiguration(bids = bids.toList())
        }
    }
}
