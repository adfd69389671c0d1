package io.cloudx.sdk.internal.bid

import android.content.Context

/**
 * Bid response override loader that never supplies an override.
 */
internal class ConfigurableBidResponseOverrideLoader(context: Context) : BidResponseOverrideLoader {

    /**
     * Always returns null, so every caller is told no override exists.
     */
    override suspend fun loadBidResponseOverride(): String? {
        return null
    }
}
