package io.cloudx.sdk.internal.renderer

/**
 * Minimal telemetry sink for renderer failure events.
 */
internal interface RendererTelemetry {
    /**
     * Only metricName is required. Renderer failures never pass value.
     */
    fun track(
        metricName: String,
        reason: String? = null,
        domain: String? = null,
        errorCode: Int? = null,
        value: Long? = null,
    )
}
