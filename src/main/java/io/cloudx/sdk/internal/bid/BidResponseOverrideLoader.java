package io.cloudx.sdk.internal.bid;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads an optional override for a bid response. The suspending result may be {@code null} when
 * there is no override.
 */
public interface BidResponseOverrideLoader {
    /**
     * Suspending call: the continuation is the caller's, and the return may be the suspension
     * marker rather than the result.
     */
    @Nullable
    Object loadBidResponseOverride(@NotNull Continuation continuation);
}
