/*
 * Runs a single auction for one ad unit. It builds the bid request payload from the signals
 * provider, sends it through the bid API and records timing metrics and a bid-request event along
 * the way. A successful response becomes rank-ordered bids, and each bid can later build its own
 * adapter. An empty response becomes a NO_FILL failure. The class keeps no mutable state, so each
 * call depends only on its arguments and the constructor values.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.nonBidSummary
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/** Runs the bid payload build and bid network call, returning ranked bids that each carry a deferred adapter factory. */
internal class AuctionCoordinator<T : CXAdapterWrapper>(
    private val appKey: String,
    internal val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
    private val neftaService: CXNeftaService? = null,
    private val isArbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val createAdapter: suspend (AdapterParams) -> T,
) {
    // Flattens every seat's bids into one list ordered by ascending rank. Each bid gets a lazy
    // factory that captures that bid and passes its own revenue on, so no adapter is created until
    // the factory is invoked.
    private fun toAuctionResponse(response: BidResponse, createAdapter: suspend (AdapterParams) -> T, auctionId: String): AuctionResponse<T> {
        // sortedBy is stable, so bids with equal rank keep their seat and bid order from the
        // response; ranks 2, 1, 1 come out as the two rank-1 bids in their original order, then
        // the rank-2 bid.
        return AuctionResponse(response.seatBids.asSequence()
            .flatMap { it.bids.asSequence() }
            .map { bid ->
                RankedBid(
                    bid = bid,
                    adapterFactory = {
                        createAdapter(
                            AdapterParams(
                                adUnitId = adUnitId,
                                bid = bid,
                                revenue = bid.revenue,
                                auctionId = auctionId,
                                auctionPayload = response.auctionPayload,
                                arbiterAuctionPayload = response.arbiterAuctionPayload,
                            )
                        )
                    }
                )
            }
            .sortedBy { it.bid.rank }
            .toList(), auctionId = auctionId, auctionPayload = response.auctionPayload)
    }

    // On success the result holds an AuctionResponse. On failure it holds either the bid API's own
    // error or NO_FILL.
    suspend fun runAuction(auctionId: String, loadStartTime: Long = 0L): CXResult<*> {
        // A loadStartTime of zero or less, the default, skips the LoadToBid metric; with a start
        // at 1000 and uptime now 1250, it records 250 ms.
        if (loadStartTime > 0L) {
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(timeProvider.uptimeMillis() - loadStartTime))
        }

        // BidToAuction is tracked before requestBid runs, so it measures only the payload build
        // and not the network call.
        val bidApiStartTime = timeProvider.uptimeMillis()

        val bidApiRequestPayload = bidSignalsProvider.createBidRequestPayload(
            auctionId = auctionId,
            adUnitId = adUnitId,
            type = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = isArbiterEnabled,
        )

        metricsTelemetryTracker.track(TelemetryMetric.BidToAuction(timeProvider.uptimeMillis() - bidApiStartTime))

        val bidApiResult = bidApi.requestBid(
            appKey = appKey,
            bidRequest = bidApiRequestPayload,
        )

        // The bid request event is sent before the failure check, so it is recorded for failed
        // calls too, with an empty payload.
        eventTelemetryTracker.trackBidRequest(
            auction = TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = adUnitId,
                adType = adType.name,
                adUnitName = adUnitName,
            ),
            auctionPayload = when (bidApiResult) {
                is CXResult.Success -> bidApiResult.value.auctionPayload
                is CXResult.Failure -> ""
            },
        )

        // A failure is returned unchanged, so callers see the bid API's own error rather than
        // NO_FILL.
        if (bidApiResult !is CXResult.Success) {
            return bidApiResult
        }

        val auctionResponse = toAuctionResponse(
            bidApiResult.value,
            createAdapter,
            auctionId = auctionId,
        )

        // A successful response with no bids in any seat is still a NO_FILL. The message adds the
        // non-bid summary when one is returned, becoming "No bids to load. " followed by that
        // summary.
        if (auctionResponse.rankedBids.isEmpty()) {
            val nonBidDetails = nonBidSummary(bidApiResult.value)
                ?.let { "No bids to load. $it" }
                ?: "No bids to load"
            return CloudXErrorCode.NO_FILL.toFailure(nonBidDetails)
        }

        return auctionResponse.toSuccess()
    }
}
