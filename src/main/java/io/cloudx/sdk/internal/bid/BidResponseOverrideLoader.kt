package io.cloudx.sdk.internal.bid

import android.content.Context

/**
 * Loads an optional override for a bid response; null when there is no override.
 */
internal interface BidResponseOverrideLoader {
    suspend fun loadBidResponseOverride(): String?
}

internal object BidResponseOverrideLoaderFactory {
    fun create(context: Context): BidResponseOverrideLoader = ConfigurableBidResponseOverrideLoader(context)
}
