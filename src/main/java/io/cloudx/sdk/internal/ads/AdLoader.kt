/*
 * Runs an auction for one ad unit and walks its ranked bids one at a time, building each bid's
 * adapter wrapper and loading it under a timeout until one loads. The first success ends the walk:
 * lower-ranked bids are reported as losses, the bid outcomes are stored, and a filled
 * AuctionResult goes out on a flow shared by all loaders. A bid that fails is reported as an
 * internal-error loss and its wrapper is destroyed. lastAuctionSnapshot and the set of auction ids
 * are state shared between load and the dedup-clearing calls.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withTimeoutOrNull

/** The auction of the latest [AdLoader.load]; [auctionPayload] is set once the auction answered. */
internal data class AuctionSnapshot(
    val context: TelemetryAuctionContext? = null,
    val auctionPayload: String = "",
)

/**
 * Runs one auction per [load] and loads its bids in rank order, each within
 * [adapterLoadTimeoutMillis], until one loads. Reports the load success, a loss for every other
 * bid, the bid outcomes and the auction result.
 */
internal class AdLoader<out T : CXAdapterWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator<T>,
    private val adapterLoadTimeoutMillis: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
) {
    /**
     * Messages are prefixed "[AdLoader] [adUnitId]".
     */
    private val logger = CXLogger.forAdUnit("AdLoader", adUnitId)

    /**
     * Replaced on each load rather than mutated, and volatile so readers on other threads see the
     * latest snapshot. Before the auction answers it holds only the context; if the auction fails,
     * the payload stays empty.
     */
    @Volatile
    var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot()
        private set

    /** Auctions run by this loader whose once-per-auction telemetry has not been cleared. */
    private val auctionIds = mutableSetOf<String>()

    suspend fun load(loadStartTimeMs: Long = 0L): CXResult<T> {
        // A new id for every load keeps the telemetry and dedup entries of each attempt apart.
        val auctionId = UUID.randomUUID().toString()
        val context = TelemetryAuctionContext(auctionId, adUnitId, adType.name, adUnitName)
        lastAuctionSnapshot = AuctionSnapshot(context)
        // The id is registered before the auction runs, so clearAuctionDedup() covers it even when
        // the load fails or is cancelled.
        synchronized(auctionIds) { auctionIds += auctionId }

        val auction = auctionCoordinator.runAuction(auctionId, loadStartTimeMs)
        // When the auction fails, an unfilled result with an empty payload is emitted and the
        // failure is returned; no bid is tried.
        if (auction !is CXResult.Success) {
            emitResult(auctionId, filled = false)
            return auction as CXResult.Failure
        }
        // Unchecked cast that relies on the coordinator returning an AuctionResponse of this
        // loader's wrapper type.
        @Suppress("UNCHECKED_CAST")
        val response = auction.value as AuctionResponse<T>
        lastAuctionSnapshot = AuctionSnapshot(context, response.auctionPayload)

        val outcomes = mutableListOf<TelemetryBidOutcome>()
        var lastError: CloudXError? = null
        // Bids are tried strictly in list order, and each waits until the previous one has
        // finished.
        for ((index, rankedBid) in response.rankedBids.withIndex()) {
            val bid = rankedBid.bid
            val started = TimeSource.Monotonic.markNow()
            val result = loadBid(rankedBid)
            // An adapter-load metric is sent for every bid tried, whether it succeeded or failed,
            // timed over both building and loading the wrapper.
            metricsTelemetryTracker.track(
                TelemetryMetric.AdapterLoad(
                    auction = context,
                    auctionPayload = response.auctionPayload,
                    bidPayload = bid.bidPayload,
                    duration = started.elapsedNow().inWholeMilliseconds,
                    error = result.failureOrNull()?.toTelemetryError(),
                )
            )
            when (result) {
                is CXResult.Success -> {
                    logger.i("Loaded bid ${bid.id} of ${bid.adNetwork.networkName} (rank ${bid.rank})")
                    eventTelemetryTracker.trackLoadSuccess(context, response.auctionPayload, bid.bidPayload)
                    outcomes += TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.SERVED)
                    // Example: with three bids where index 0 fails and index 1 loads, drop(2)
                    // leaves only the third bid, which is reported LOST; the first was already
                    // reported FAILED.
                    response.rankedBids.drop(index + 1).forEach {
                        trackLoss(context, response.auctionPayload, it.bid, LossReason.LOST_TO_HIGHER_BID, null)
                        outcomes += TelemetryBidOutcome(it.bid.bidPayload, TelemetryBidOutcome.Outcome.LOST)
                    }
                    eventTelemetryTracker.setBidOutcomes(auctionId, outcomes)
                    // Emitted only after the outcomes are stored, and with the auction payload
                    // attached.
                    emitResult(auctionId, filled = true, auctionPayload = response.auctionPayload)
                    return result
                }

                is CXResult.Failure -> {
                    logger.w("Bid ${bid.id} of ${bid.adNetwork.networkName} failed to load: ${result.error.formattedMessage}")
                    // Every load failure, timeouts included, is reported with reason
                    // INTERNAL_ERROR.
                    trackLoss(context, response.auctionPayload, bid, LossReason.INTERNAL_ERROR, result.error)
                    outcomes += TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.FAILED)
                    // Each failure overwrites the previous one, so the error returned is the one
                    // from the lowest-ranked bid tried.
                    lastError = result.error
                }
            }
        }
        emitResult(auctionId, filled = false, auctionPayload = response.auctionPayload)
        // An empty bid list leaves lastError null, so the result is a NO_FILL error.
        return (lastError ?: CloudXErrorCode.NO_FILL.toCloudXError("No bid could be loaded")).toFailure()
    }

    /** Builds the bid's wrapper and loads it; a wrapper that fails or times out is destroyed. */
    private suspend fun loadBid(rankedBid: RankedBid<T>): CXResult<T> {
        // An exception from the factory turns into a failure for this bid, so the next bid is
        // tried; cancellation is rethrown so the coroutine still stops.
        val wrapper = try {
            rankedBid.adapterFactory()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // No wrapper exists at this point, so there is nothing to destroy.
            return e.toCloudXError().toFailure()
        }
        val result = try {
            // withTimeoutOrNull yields null when the limit passes, and that null becomes an
            // ADAPTER_TIMEOUT failure; with a limit of 3000, a wrapper still loading after 3000 ms
            // gets this error.
            withTimeoutOrNull(adapterLoadTimeoutMillis.toLong()) { wrapper.load() }
                ?: CloudXErrorCode.ADAPTER_TIMEOUT.toFailure("Adapter load timed out after ${adapterLoadTimeoutMillis}ms")
        } catch (e: CancellationException) {
            // On cancellation the wrapper is destroyed before the exception is rethrown, so the
            // half-loaded adapter is released.
            wrapper.destroy()
            throw e
        } catch (e: Exception) {
            e.toCloudXError().toFailure()
        }
        return when (result) {
            is CXResult.Success -> wrapper.toSuccess()
            is CXResult.Failure -> {
                // Only failed wrappers are destroyed here; the one that loaded is returned, and
                // the caller then holds it.
                wrapper.destroy()
                result
            }
        }
    }

    private fun trackLoss(context: TelemetryAuctionContext, auctionPayload: String, bid: Bid, reason: LossReason, cause: CloudXError?) {
        eventTelemetryTracker.trackLoss(context, auctionPayload, bid.bidPayload, reason, cause)
    }

    private fun emitResult(auctionId: String, filled: Boolean, auctionPayload: String = "") {
        // tryEmit never suspends; with DROP_OLDEST it always succeeds and discards the oldest
        // buffered result once 16 are waiting. When no one is collecting, the result is not
        // delivered.
        mutableAuctionResults.tryEmit(AuctionResult(adType, auctionId, adUnitId, filled, auctionPayload))
    }

    /** Lets the once-per-auction telemetry of [auctionId] be sent again. */
    fun clearAuctionDedup(auctionId: String) {
        // The id is removed from this loader's set as well as from the tracker, so the no-argument
        // clear will not clear it a second time.
        synchronized(auctionIds) { auctionIds -= auctionId }
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    /** Clears the once-per-auction telemetry of every auction this loader ran. */
    fun clearAuctionDedup() {
        // The ids are copied and cleared under the lock, and the tracker is called after the lock
        // is released.
        val ids = synchronized(auctionIds) { auctionIds.toList().also { auctionIds.clear() } }
        ids.forEach(eventTelemetryTracker::clearAuctionDedup)
    }

    companion object {
        /**
         * Because it lives in the companion, one flow serves every AdLoader; with no replay, a
         * collector sees only the results emitted after it subscribes.
         */
        private val mutableAuctionResults = MutableSharedFlow<AuctionResult>(
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        /** Every auction's outcome, from all loaders. */
        val auctionResults: SharedFlow<AuctionResult> = mutableAuctionResults
    }
}
