package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for lifecycle event telemetry: retries of a single post, the size cap of the
 * store of events whose post failed, and the event types sent at most once per auction.
 */
internal data class TelemetryEventsConfig(
    val maxRetries: Int = 3,
    val retryBaseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 5L * 1024 * 1024,
    val oncePerAuctionEvents: Set<String> = emptySet(),
)
