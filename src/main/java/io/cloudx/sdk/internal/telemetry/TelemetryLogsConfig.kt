package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for remote log telemetry: entries kept between flushes and the flush interval.
 */
internal data class TelemetryLogsConfig(
    val maxBufferSize: Int = 300,
    val flushIntervalSeconds: Long = 10L,
)
