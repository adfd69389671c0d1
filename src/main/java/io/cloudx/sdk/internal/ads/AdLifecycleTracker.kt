/*
 * Records a winning bid's click, error, impression and reward events and forwards each to session
 * counters and to event or metric telemetry. Every method builds a fresh auction context from the
 * fixed auction id, ad unit id and ad type given at construction. Clicks, impressions and rewards
 * also add optional placement fields to that context. The same auction payload and bid payload go
 * with every event except the plain error event. Session counts live in the shared session metrics
 * tracker: clicks are keyed by auction id and impressions by ad type.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Tracks ad lifecycle events (clicks, errors, impressions and rewards) for a single winning bid
 * and forwards them to the session, event and metrics tracking components.
 */
internal class AdLifecycleTracker(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val auctionId: String,
    private val adUnitId: String,
    private val bid: Bid,
    private val adType: AdType,
    private val auctionPayload: String,
) {
    /**
     * Both placement fields default to null, so callers that pass none, such as error tracking,
     * send a context without placement data.
     */
    private fun auctionContext(
        placement: String? = null,
        placementId: String? = null,
    ): TelemetryAuctionContext {
        return TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            adType = adType.name,
            placement = placement,
            placementId = placementId,
        )
    }

    fun trackClick(placement: String? = null, placementId: String? = null) {
        // The count the session tracker returns for this auction id goes out with the click event.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(auctionId)
        eventTelemetryTracker.trackClick(
            auction = auctionContext(placement = placement, placementId = placementId),
            auctionPayload = auctionPayload,
            bidPayload = bid.bidPayload,
            clickCount = clickCount,
        )
    }

    fun trackError(error: CloudXError) {
        // An error is reported twice: first as an adapter-error metric with context and payloads,
        // then as a plain event with only message and cause.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auctionContext(),
                auctionPayload = auctionPayload,
                bidPayload = bid.bidPayload,
                error = error.toTelemetryError(),
            ),
        )
        // A null cause on the error is passed on as null; otherwise its stack trace is sent.
        eventTelemetryTracker.trackError(
            message = error.message,
            details = error.cause?.stackTraceToString(),
        )
    }

    fun trackImpression(placement: String? = null, placementId: String? = null, revenue: Double? = null) {
        sessionMetricsTracker.recordImpression(adType)
        // A non-null result is sent as a time-to-first-ad metric after conversion to Long; null
        // skips the metric.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { timeToFirstAdMs ->
            metricsTelemetryTracker.track(
                TelemetryMetric.TimeToFirstAd(
                    duration = timeToFirstAdMs.toLong(),
                ),
            )
        }
        // A revenue of null is passed on unchanged as the realized USD revenue.
        eventTelemetryTracker.trackImpression(
            auction = auctionContext(placement = placement, placementId = placementId),
            auctionPayload = auctionPayload,
            bidPayload = bid.bidPayload,
            realizedRevenueUsd = revenue,
        )
    }

    fun trackReward(reward: CloudXReward, placement: String? = null, placementId: String? = null) {
        // The reward's amount and label go with the event unchanged.
        eventTelemetryTracker.trackReward(
            auction = auctionContext(placement = placement, placementId = placementId),
            auctionPayload = auctionPayload,
            bidPayload = bid.bidPayload,
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
        )
    }
}
