/*
 * Pairs ILRD provider revenue events with the latest no-fill auction of the same ad type and sends
 * each pair to telemetry as an adRevenue event. Construction starts two collectors in its scope:
 * one subscribes to the service and, on success, turns each event into JSON plus a cached auction
 * payload; the other keeps that per-type cache from auction results. A cached auction is attached
 * to at most one revenue event. stop unsubscribes the service and cancels the scope, ending both
 * collectors.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Maintains ILRD (Impression-Level Revenue Data) by:
 * - Tracking no-fill auction results and their auction payloads
 * - Receiving ILRD events from [IlrdService]
 * - Enriching adRevenue events with auction data
 * - Sending enriched events to telemetry
 *
 * This is the orchestration layer between IlrdService (data source)
 * and EventTelemetryTracker (data sink).
 */
internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("IlrdTracker")

    // Latest no-fill auction per ad type, consumed by the next revenue event of that type.
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    init {
        // Subscription runs inside a coroutine, so construction does not wait for providers, and
        // events are collected only after the subscribe result is a success.
        scope.launch {
            when (val result = ilrdService.subscribe()) {
                is CXResult.Success -> {
                    ilrdService.events
                        .onEach { sendEvent(it) }
                        .launchIn(scope)
                }
                is CXResult.Failure -> {
                    logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
                }
            }
        }

        // This collector starts at once, whatever the subscribe outcome.
        auctionResults
            .onEach { auction ->
                if (!auction.filled) {
                    logger.d("Caching no-fill auction: $auction")
                    // Overwrites any earlier entry, so after two banner no-fills in a row only the
                    // second is kept.
                    noFillAuctions[auction.adType] = auction
                } else {
                    // A filled auction drops the cached no-fill of its type, so a later revenue
                    // event is not matched with an older auction.
                    noFillAuctions.remove(auction.adType)
                }
            }
            .launchIn(scope)
    }

    /**
     * Using remove makes the lookup consume the entry. A null format gets no auction and leaves
     * the cache untouched.
     */
    private fun popAuctionResult(type: AdType?): AuctionResult? {
        if (type == null) return null
        return noFillAuctions.remove(type)
    }

    /**
     * Each event gets its own coroutine, so trackAdRevenue calls for separate events may overlap.
     */
    private fun sendEvent(event: IlrdProviderEvent): Job = scope.launch {
        val auction = popAuctionResult(event.adFormat)
        logger.d("adRevenue event: $event (auction=${auction?.auctionId})")
        eventTelemetryTracker.trackAdRevenue(
            event.toAdRevenueJson(),
            auction?.auctionPayload,
        )
    }

    /**
     * Only non-null fields are written, and platform is always written. The raw format string goes
     * under "adFormat", while the typed adFormat is used only to match auctions.
     */
    private fun IlrdProviderEvent.toAdRevenueJson(): JSONObject {
        val json = JSONObject()
        json.put("platform", platform)
        revenue?.let { json.put("revenue", it.toDouble()) }
        precision?.let { json.put("precision", it) }
        countryCode?.let { json.put("countryCode", it) }
        networkName?.let { json.put("networkName", it) }
        adUnitId?.let { json.put("adUnitId", it) }
        thirdPartyAdPlacementId?.let { json.put("thirdPartyAdPlacementId", it) }
        rawAdFormat?.let { json.put("adFormat", it) }
        creativeId?.let { json.put("creativeId", it) }
        networkPlacement?.let { json.put("networkPlacement", it) }
        userSegment?.let { json.put("userSegment", it) }
        return json
    }

    fun stop() {
        ilrdService.unsubscribe()
        // Cancelling the scope's context ends both collectors and any pending sendEvent
        // coroutines.
        scope.coroutineContext.cancel()
    }

    companion object {
        private const val TAG = "IlrdTracker"
    }
}
