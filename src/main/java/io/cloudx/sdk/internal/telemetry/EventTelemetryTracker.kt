package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.isNonRetryableClientError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fire-and-forget telemetry sender for core monetization lifecycle events.
 *
 * Each event is sent as a POST request with a header and sdk
 * block in the body, plus the inner payload. Fires on [scope].
 */
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    private val oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    /** Tracks `(auctionId, eventType)` pairs already fired to deduplicate per auction event. */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()

    /**
     * Per-auction bid outcome rows accumulated by [setBidOutcomes]
     * and consumed once by [trackImpression] to populate the impression body.
     */
    private val auctionBidOutcomes = mutableMapOf<String, List<TelemetryBidOutcome>>()

    /**
     * Builds the `bidOutcomes` JSON array:
     * - 1 entry per bid; `outcome=serve` on exactly one row.
     * - Auctions without exactly one serve row omit the field entirely.
     *
     * Filters out empty `bidPayload` entries.
     */
    private fun bidOutcomesJson(outcomes: List<TelemetryBidOutcome>?): JSONArray? {
        if (outcomes == null) return null
        val nonBlank = outcomes.filter { it.bidPayload.isNotEmpty() }
        // Serve rows are counted after blank payloads are filtered. Example: three rows where the
        // only served row has an empty payload give a serveCount of 0, so bidOutcomes is omitted.
        val serveCount = nonBlank.count { it.outcome == TelemetryBidOutcome.Outcome.SERVED }
        // Only ship when exactly one row is served.
        if (serveCount != 1) return null
        return JSONArray().apply {
            for (entry in nonBlank) {
                put(
                    JSONObject()
                        .put("bidTelemetryPayload", entry.bidPayload)
                        .put("outcome", entry.outcome.wire),
                )
            }
        }
    }

    private fun postAsync(url: String?, block: JSONObject.() -> Unit) {
        // A null endpoint disables the event type: no timestamp is read and no coroutine starts.
        if (url == null) return // no endpoint for this event type
        // The timestamp is taken on the caller's thread before launching, so it records when the
        // event was tracked rather than when the coroutine gets to run.
        val clientTrustedTimestamp = trustedClock.now()

        scope.launch {
            val event = JSONObject().apply {
                put("header", newTelemetryHeader(clientTrustedTimestamp = clientTrustedTimestamp))
                put("sdk", sdkBlockProvider.create().toJson())
                if (configPayload.isNotEmpty()) put("configTelemetryPayload", configPayload)
                // The block runs after the common fields, so a key of the same name put by the
                // block replaces header, sdk or configTelemetryPayload.
                block(this)  // Extended closure adds event-specific fields
            }
            val eventStr = event.toString()
            // Passes pending event to be persisted if the send fails.
            sendAndPersistOnFailure(url, listOf(event), listOf(PendingTelemetryEvent(url, eventStr)))
        }
    }

    /**
     * Posts an auction-scoped telemetry event, deduplicating by `(auctionId, eventType)` if
     * [eventType] is in [oncePerAuctionEvents].  Allows the same auction to have multiple
     * distinct event types tracked (e.g. bidReq + loadSuccess) but prevents exact duplicates
     * (e.g. two bidReq events for the same auction).
     */
    private fun postAuctionEvent(
        url: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: JSONObject.() -> Unit,
    ) {
        // Only event types listed in oncePerAuctionEvents are deduplicated. With the default empty
        // set, every call sends.
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            // This lock also guards auctionBidOutcomes (see setBidOutcomes, trackImpression and
            // clearAuctionDedup), so both per-auction maps change under one monitor.
            synchronized(sentAuctionEvents) {
                // add() returns false when the key is already present, so the check and the insert
                // happen together under the lock and two racing callers cannot both send.
                if (!sentAuctionEvents.add(key)) {
                    logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                    return
                }
            }
        }
        postAsync(url, block)
    }

    /**
     * Attempts to POST [events] to [url].  If the POST fails, classifies the error code
     * via [isNonRetryableClientError] and either discards the events (client errors) or
     * persists them to [pendingEventStore] for retry (other errors).
     *
     * [pendingEvents] carries the [PendingTelemetryEvent] wrapper that includes the endpoint
     * URL, so that if the events need to be persisted they can be re-posted to the correct
     * endpoint on the next [retryPendingEvents] call.
     */
    private suspend fun sendAndPersistOnFailure(
        url: String,
        events: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        when (val result = api.post(url, events)) {
            is CXResult.Success -> { /* events delivered */ }
            is CXResult.Failure -> {
                // A client error would repeat on every retry, so these events are dropped instead
                // of being persisted.
                if (isNonRetryableClientError(result.error.code)) {
                    logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
                } else {
                    logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
                    for (pending in pendingEvents) {
                        pendingEventStore.append(pending)
                    }
                }
            }
        }
    }

    /** Purges deduplication entries for the given [auctionId], allowing telemetry to re-fire. */
    fun clearAuctionDedup(auctionId: String) {
        synchronized(sentAuctionEvents) {
            // Removing every key for this auction lets once-per-auction events for the same
            // auctionId be sent again.
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
            // Bid outcomes are part of the same per-auction lifecycle (cleared
            // at impression). Clear here too as a safety for impression-less paths.
            auctionBidOutcomes.remove(auctionId)
        }
    }

    /**
     * Reads all previously failed telemetry events from the pending store and retries sending them.
     */
    fun retryPendingEvents() {
        scope.launch {
            // The store is emptied before sending. Batches that fail with a retryable error are
            // appended back by sendAndPersistOnFailure. Batches rejected with a client error are
            // gone for good.
            val pendingEvents = pendingEventStore.readAllAndClear()
            if (pendingEvents.isEmpty()) return@launch
            logger.d("Retrying ${pendingEvents.size} pending telemetry events")

            // Group events by their endpoint URL so each batch is POSTed to the correct path.
            val grouped = pendingEvents.groupBy { it.endpointUrl }
            for ((url, events) in grouped) {
                // Stored entries whose text no longer parses as JSON are left out of the POST
                // body.
                val jsonEvents = events.mapNotNull { pending ->
                    runCatching { JSONObject(pending.event) }.getOrNull()
                }
                sendAndPersistOnFailure(url, jsonEvents, events)
            }
        }
    }

    // ── Auction telemetry ────────────────────────────────────────────────────────

    /**
     * Stashes the per-bid outcome rows for [auctionId] so the next
     * [trackImpression] call can attach them. Replaces (does not merge).
     */
    fun setBidOutcomes(auctionId: String, outcomes: List<TelemetryBidOutcome>) {
        synchronized(sentAuctionEvents) {
            // toList() stores a separate list, so later changes to the caller's list do not alter
            // what the impression sends.
            auctionBidOutcomes[auctionId] = outcomes.toList()
        }
    }

    fun trackInit() = postAsync(endpoints.init) { /* no event-specific fields */ }
    fun trackAdRevenue(adRevenue: JSONObject, auctionPayload: String? = null) {
        postAsync(endpoints.adRevenue) {
            put("adRevenue", adRevenue)
            // Null and empty payloads are both omitted.
            if (!auctionPayload.isNullOrEmpty()) put("auctionTelemetryPayload", auctionPayload)
        }
    }

    fun trackBidRequest(auction: TelemetryAuctionContext, auctionPayload: String = "") {
        postAuctionEvent(endpoints.bidReq, "bidReq", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
        }
    }
    fun trackLoadSuccess(auction: TelemetryAuctionContext, auctionPayload: String, bidPayload: String) =
        postAuctionEvent(endpoints.loadSuccess, "loadSuccess", auction) {
            put("auction", auction.toJson()); if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }

    /**
     * Fires the impression event. When [realizedRevenueUsd] is provided it is sent as
     * `bid.realizedRevenueUsd`; stashed bid outcomes are attached as `bidOutcomes`.
     */
    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        realizedRevenueUsd: Double? = null,
    ) {
        // The stashed outcomes are removed before the duplicate check, so a suppressed duplicate
        // impression still consumes them, and a later impression for the same auction gets no
        // bidOutcomes.
        val bidOutcomes = synchronized(sentAuctionEvents) {
            auctionBidOutcomes.remove(auction.auctionId)
        }
        postAuctionEvent(endpoints.impression, "impression", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // The bid object is added only when a realized revenue is given, and it carries only
            // that field.
            if (realizedRevenueUsd != null) put("bid", JSONObject().apply { put("realizedRevenueUsd", realizedRevenueUsd) })
            bidOutcomesJson(bidOutcomes)?.let { put("bidOutcomes", it) }
        }
    }
    fun trackClick(auction: TelemetryAuctionContext, auctionPayload: String, bidPayload: String, clickCount: Int) =
        postAuctionEvent(endpoints.click, "click", auction) {
            put("auction", auction.toJson()); if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("clickCount", clickCount)
        }
    fun trackReward(auction: TelemetryAuctionContext, auctionPayload: String, bidPayload: String, rewardAmount: Int, rewardLabel: String) =
        postAuctionEvent(endpoints.reward, "reward", auction) {
            put("auction", auction.toJson()); if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("rewardAmount", rewardAmount); put("rewardLabel", rewardLabel)
        }

    /**
     * Fires the loss event with [lossReason] as the wire `lossReason` field and, when
     * [cause] is provided, its error code and message.
     */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        cause: CloudXError? = null,
    ) =
        postAuctionEvent(endpoints.loss, "loss", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("lossReason", lossReason.code)
            if (cause != null) {
                put("errorCode", cause.code.code)
                put("errorMessage", cause.message)
            }
        }

    /** Fires the error event; blank [details] are omitted. */
    fun trackError(message: String, details: String?) =
        postAsync(endpoints.error) {
            put("message", message)
            // Details that are empty or whitespace-only are omitted, not sent as blank.
            details?.takeIf { it.isNotBlank() }?.let { put("details", it) }
        }
}
