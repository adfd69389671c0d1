/*
 * A telemetry sink that accepts every event and discards it.
 */
package io.cloudx.sdk.internal.renderer

internal object NoopRendererTelemetry : RendererTelemetry {
    override fun track(metricName: String, reason: String?, detail: String?, code: Int?, value: Long?) = Unit
}
