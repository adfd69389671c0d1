/*
 * Sends renderer events to the metrics tracker as RendererError metrics tagged with this
 * renderer's context.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {

    override fun track(metricName: String, reason: String?, detail: String?, code: Int?, value: Long?) {
        // Blank metric names are dropped, so they never reach the tracker. All other arguments
        // pass through unchanged, including nulls.
        if (metricName.isBlank()) return
        tracker.track(
            TelemetryMetric.RendererError(
                context,
                metricName,
                reason,
                detail,
                code,
                value,
            )
        )
    }
}
