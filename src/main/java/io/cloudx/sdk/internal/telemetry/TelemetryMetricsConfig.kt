package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for telemetry metrics.
 */
data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap(),
)

/**
 * Per-metric settings, keyed by metric name in [TelemetryMetricsConfig.metrics].
 */
data class TelemetryMetricConfig(
    val sampleRate: Double = 1.0,
)
